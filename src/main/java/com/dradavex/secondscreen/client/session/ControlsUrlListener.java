/*
 * Receives the controls URL after GameSession swaps loopback names for the host's.
 */
package com.dradavex.secondscreen.client.session;

public interface ControlsUrlListener {
    void onControlsUrl(String url);
}
