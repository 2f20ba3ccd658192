package com.dradavex.secondscreen.client.channel;

/**
 * Receives slider value changes, whether the player holds the slider, and the slider's id.
 */
public interface SliderHandler {
    void onSliderChanged(float value, boolean controlledByUser, int sliderId);
}
