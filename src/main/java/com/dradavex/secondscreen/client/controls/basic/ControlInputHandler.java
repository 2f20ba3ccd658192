/*
 * Receives button press and release events by function name.
 */
package com.dradavex.secondscreen.client.controls.basic;

public interface ControlInputHandler {
    void handleButtonUp(String functionName);
    void handleButtonDown(String functionName);
}
