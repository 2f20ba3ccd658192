package com.dradavex.secondscreen.client.channel;

/**
 * Receives slider value changes together with the touch that produced them.
 */
public interface SliderHandler {
    void onSliderChanged(float value, boolean touchUp, int touchId);
}
