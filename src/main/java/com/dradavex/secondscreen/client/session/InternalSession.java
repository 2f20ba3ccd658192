/*
 * Session operations exposed to the rest of the client and implemented by GameSession: sensor
 * toggles, listener and delegate registration, control-scheme requests and messages, and access to
 * the touch listener and the d-pad, slider and RPC senders.
 */
package com.dradavex.secondscreen.client.session;

import com.dradavex.secondscreen.client.SecondScreenView;
import com.dradavex.secondscreen.client.channel.ByteChannel;
import com.dradavex.secondscreen.client.channel.DpadHandler;
import com.dradavex.secondscreen.client.channel.RpcSender;
import com.dradavex.secondscreen.client.channel.SliderHandler;

public interface InternalSession {

    void enableTouch(boolean value);

    void enableAccelerometer(boolean value);

    void setByteChannelDelegate(final ByteChannel.Delegate listener);

    void setMessageToJsListener(final MessageToJsListener listener);

    void setControlsUrlListener(final ControlsUrlListener controlsUrlListener);

    void setControlsView(final SecondScreenView view);

    void requestControlScheme(final int width, final int height);

    void sendControlSchemeParsed();

    OnTransformedTouchListener getTouchListener();

    void onFailedToLoadControls();

    DpadHandler getDpadHandler();

    /**
     * clearMessagesToJs and getMessagesToJs act on the same queue in GameSession: read it, then
     * clear it.
     */
    void clearMessagesToJs();

    Iterable<MessageToJs> getMessagesToJs();

    RpcSender getRpcSender();

    SliderHandler getSliderHandler();
}
