/*
 * Both axes at 0 mean no direction is held.
 */
package com.dradavex.secondscreen.client.channel;

/**
 * Receives dpad direction changes, each axis in -1..1.
 */
public interface DpadHandler {
    void onDpadChanged(int horizontal, int vertical);
}
