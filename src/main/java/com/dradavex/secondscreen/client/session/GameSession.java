/*
 * Ties one connected game session together. The constructor builds the touch and three
 * motion-sensor sessions through SessionBuilder, the d-pad and slider senders, a general and an
 * SDK_MESSAGE RPC sender, and a ChannelSorter that routes incoming MESSAGE, BYTES and SDK_MESSAGE
 * packets. MESSAGE packets reach an RpcHandler that calls back into this session to toggle
 * sensors, change intervals, load the controls URL or queue messages for JavaScript. Only packets
 * whose device id matches the host device are routed. start() announces capabilities to the host;
 * end() switches all sensors off and resets the controls view.
 */
package com.dradavex.secondscreen.client.session;

import android.content.Context;

import com.dradavex.secondscreen.client.RpcTarget;
import com.dradavex.secondscreen.client.SecondScreenView;
import com.dradavex.secondscreen.client.channel.ByteChannel;
import com.dradavex.secondscreen.client.channel.ChannelSorter;
import com.dradavex.secondscreen.client.channel.ChannelType;
import com.dradavex.secondscreen.client.channel.DpadHandler;
import com.dradavex.secondscreen.client.channel.MessageChannel;
import com.dradavex.secondscreen.client.channel.MessageSender;
import com.dradavex.secondscreen.client.channel.RpcSender;
import com.dradavex.secondscreen.client.channel.SdkMessageChannel;
import com.dradavex.secondscreen.client.channel.SliderHandler;
import com.dradavex.secondscreen.client.device.Device;
import com.dradavex.secondscreen.client.io.Packet;
import com.dradavex.secondscreen.client.io.PacketHandler;
import com.dradavex.secondscreen.client.io.PacketSender;
import com.dradavex.secondscreen.client.io.Reliability;

import java.util.ArrayList;

public class GameSession implements InternalSession, PacketHandler {

    private final Device mLocalDevice;
    private final Device mHostDevice;
    private final SensorSession mAccelSession;
    private final TouchSession mTouchSession;
    private final SessionAbortHandler mAbortHandler;
    private final SensorSession mGyroSession;
    private final SensorSession mOrientationSession;
    private final DpadSender mDpadSender;
    private final SliderSender mSliderSender;
    /**
     * Messages queued by addMessageToJs; they stay until clearMessagesToJs is called.
     */
    private final ArrayList<MessageToJs> mMessagesToJs;
    private final ChannelSorter mChannelSorter;
    private final ByteChannel mByteChannel;
    private final MessageSender mRpcSender;
    private final MessageSender mSdkRpcSender;
    private final SdkMessageChannel mSdkMessageChannel;
    private MessageToJsListener mMessageToJsListener;
    private ControlsUrlListener mControlsUrlListener;
    /**
     * Current controls view; setControlsView resets the previous one when it changes.
     */
    private SecondScreenView mControlsView;

    public GameSession(final Device localDevice, final Device hostDevice,
        PacketSender packetSender, final SessionAbortHandler abortHandler,
        final Context context) {
        SessionBuilder builder =
            new SessionBuilder(packetSender, context);
        mLocalDevice = localDevice;
        mHostDevice = hostDevice;
        mAbortHandler = abortHandler;
        mAccelSession = builder.buildAccelerationSession();
        mTouchSession = builder.buildTouchSession();
        mGyroSession = builder.buildGyroSession();
        mOrientationSession = builder.buildOrientationSession();
        mDpadSender = new DpadSender(packetSender);
        mSliderSender = new SliderSender(packetSender);
        mMessagesToJs = new ArrayList<MessageToJs>();
        mRpcSender = new MessageSender(packetSender);
        mSdkRpcSender = new MessageSender(packetSender, ChannelType.SDK_MESSAGE);
        mSdkMessageChannel = new SdkMessageChannel();

        // Incoming MESSAGE packets are dispatched to this RpcHandler, which calls back into this
        // session.
        RpcHandler rpcHandler = new RpcHandler(this, context);
        MessageChannel messageChannel = new MessageChannel(rpcHandler);

        mByteChannel = new ByteChannel();

        // Only these three channel types are registered for incoming packets.
        mChannelSorter = new ChannelSorter();
        mChannelSorter.addChannel(ChannelType.MESSAGE, messageChannel);
        mChannelSorter.addChannel(ChannelType.BYTES, mByteChannel);
        mChannelSorter.addChannel(ChannelType.SDK_MESSAGE, mSdkMessageChannel);
    }

    public void start() {
        // The host receives the capability bitmask built by getCapabilities.
        mRpcSender.sendInvoke("setCapabilities", getCapabilities());
    }

    public void end() {
        // Disables every sensor session and detaches the controls view; setControlsView(null)
        // resets the old view.
        enableTouch(false);
        enableAccelerometer(false);
        enableGyro(false);
        enableOrientation(false);

        setControlsView(null);
    }

    /**
     * One reliability setting covers all three motion sensors: accelerometer, gyro and
     * orientation.
     */
    public void setAccelerationReliability(final Reliability reliability) {
        mAccelSession.setReliability(reliability);
        mGyroSession.setReliability(reliability);
        mOrientationSession.setReliability(reliability);
    }

    public void setTouchReliability(final Reliability reliability) {
        mTouchSession.setReliability(reliability);
    }

    // ----------------------------------------------------------------------------
    // Client Interface
    // ----------------------------------------------------------------------------

    @Override
    public void enableTouch(boolean value) {
        mTouchSession.setEnabled(value);
    }

    @Override
    public void enableAccelerometer(boolean value) {
        mAccelSession.setEnabled(value);
    }

    void enableGyro(boolean value) {
        mGyroSession.setEnabled(value);
    }

    void enableOrientation(boolean value) {
        mOrientationSession.setEnabled(value);
    }

    void setTouchInterval(int value) {
        mTouchSession.setInterval(value);
    }

    void setAccelerometerInterval(int value) {
        mAccelSession.setInterval(value);
    }

    void setGyroInterval(int value) {
        mGyroSession.setInterval(value);
    }

    void setOrientationInterval(int value) {
        mOrientationSession.setInterval(value);
    }

    @Override
    public OnTransformedTouchListener getTouchListener() {
        return mTouchSession;
    }

    /**
     * Bit 0 is set when a gyro exists and bit 1 when an orientation sensor exists: both give 3,
     * only orientation gives 2, neither gives 0.
     */
    private int getCapabilities() {
        int caps = 0;
        if (mGyroSession.hasSensor()) {
            caps |= 1;
        }
        if (mOrientationSession.hasSensor()) {
            caps |= 1 << 1;
        }

        return caps;
    }

    @Override
    public DpadHandler getDpadHandler() {
        return mDpadSender;
    }

    @Override
    public SliderHandler getSliderHandler() {
        return mSliderSender;
    }

    /**
     * The listener receives the session itself and can read the queue through getMessagesToJs and
     * clearMessagesToJs; with no listener set, messages just accumulate.
     */
    void addMessageToJs(final MessageToJs message) {
        mMessagesToJs.add(message);
        if (mMessageToJsListener != null) {
            mMessageToJsListener.onMessageToJs(this);
        }
    }

    // ----------------------------------------------------------------------------
    // Internal SessionData
    // ----------------------------------------------------------------------------

    @Override
    public Iterable<MessageToJs> getMessagesToJs() {
        // Returns the live list, not a copy; clearMessagesToJs empties this same list.
        return mMessagesToJs;
    }

    @Override
    public void clearMessagesToJs() {
        mMessagesToJs.clear();
    }

    @Override
    public void processPacket(Packet packet) {
        // Packets from any device other than the host are dropped without notice.
        if (packet.getDeviceId().equals(mHostDevice.getDeviceId())) {
            mChannelSorter.processPacket(packet);
        }

    }

    @Override
    public void setByteChannelDelegate(final ByteChannel.Delegate listener) {
        mByteChannel.setDelegate(listener);
    }

    @Override
    public void setMessageToJsListener(final MessageToJsListener listener) {
        mMessageToJsListener = listener;
    }

    void loadControlsUrl(final String url) {
        String hostIp = this.mHostDevice.getAddress().getHostname();

        String newUrl = url.replace("127.0.0.1", hostIp)
            .replace("localhost", hostIp);

        if (mControlsUrlListener != null) {
            mControlsUrlListener.onControlsUrl(newUrl);
        }
    }

    @Override
    public void requestControlScheme(final int width, final int height) {
        // The RPC passes height before width, followed by the local device id.
        mRpcSender.sendInvoke("RequestXML", height, width,
            mLocalDevice.getDeviceId());
    }

    @Override
    public void sendControlSchemeParsed() {
        mRpcSender.sendInvoke("onControlSchemeParsed",
            mLocalDevice.getDeviceId());
    }

    @Override
    public RpcSender getRpcSender() {
        return mRpcSender;
    }

    @Override
    public void setControlsUrlListener(final ControlsUrlListener controlsUrlListener) {
        mControlsUrlListener = controlsUrlListener;
    }

    @Override
    public void setControlsView(final SecondScreenView view) {
        // Passing the current view again does nothing, so that view is not reset.
        if (mControlsView == view) {
            // Same view again: nothing to reset.
            return;
        }

        final SecondScreenView oldView = mControlsView;
        // The field is cleared before the old view's reset runs, and the new view is stored only
        // afterwards; passing null just resets and drops the old view.
        mControlsView = null;
        if (oldView != null) {
            oldView.reset();
        }
        mControlsView = view;
    }

    @Override
    public void onFailedToLoadControls() {
        // Hands the session over to the abort handler with a fixed message.
        mAbortHandler.abortWithMessage(
            "Failed to load controls from url. Disconnecting...");
    }

    public void sendSdkRpc(final String methodName, final Object[] params) {
        // SDK calls go out on the SDK_MESSAGE channel, separate from the general RPC sender.
        mSdkRpcSender.sendInvoke(methodName, params);
    }

    public void setSdkRpcHandler(final RpcTarget rpcHandler) {
        // Incoming SDK_MESSAGE packets are dispatched to this target.
        mSdkMessageChannel.setTarget(rpcHandler);
    }
}
