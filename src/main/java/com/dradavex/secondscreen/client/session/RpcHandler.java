/*
 * Holds the RPC methods the host can call on this device. Each @RpcMethod is invoked through the
 * MessageChannel that GameSession builds around this object. Each one forwards to the session to
 * vibrate, switch sensors, set intervals and reliability, load the controls URL or queue messages
 * for JavaScript. Intervals arrive as float seconds and are converted to whole milliseconds.
 */
package com.dradavex.secondscreen.client.session;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import com.dradavex.secondscreen.client.RpcMethod;
import com.dradavex.secondscreen.client.RpcTarget;
import com.dradavex.secondscreen.client.io.Reliability;
import com.dradavex.secondscreen.client.model.TaggedArray;

class RpcHandler implements RpcTarget {

    private final static String TAG = "RPCHandler";

    private final GameSession mSession;
    private final Context mContext;

    public RpcHandler(final GameSession session, final Context context) {
        mSession = session;
        mContext = context;
    }

    // ----------------------------------------------------------------------------
    // Client Calls
    // ----------------------------------------------------------------------------

    @RpcMethod
    public void vibrate() {
        // Vibrates for a fixed 1000 ms; the call takes no duration.
        Vibrator vibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(1000);
    }

    @RpcMethod
    public void enableAccelerometer(boolean value) {
        Log.d(TAG, "enableAccelerometer: " + value);
        mSession.enableAccelerometer(value);
    }

    /**
     * Overload with an interval in seconds; it sets the interval first and then enables or
     * disables the sensor.
     */
    @RpcMethod
    public void enableAccelerometer(boolean value, float interval) {
        Log.d(TAG, "enableAccelerometer: " + value + " interval: " + interval);
        mSession.setAccelerometerInterval((int) (interval * 1000.0f));
        mSession.enableAccelerometer(value);
    }

    @RpcMethod
    public void setAccelerometerInterval(float interval) {
        Log.d(TAG, "setTouchInterval: " + interval);
        // Seconds become milliseconds with fractions truncated: 0.5 gives 500 and 0.0025 gives 2.
        mSession.setAccelerometerInterval((int) (interval * 1000.0f));
    }

    /**
     * Touch reliability comes first and accel second; the accel value applies to accelerometer,
     * gyro and orientation alike, and each int is converted by Reliability.fromInt.
     */
    @RpcMethod
    public void setReliabilityForTouch(final int touchReliabilityInt,
        final int accelReliabilityInt) {
        Log.d(TAG, "setReliabilityForTouch - touch: " + touchReliabilityInt
            + " accel: " + accelReliabilityInt);
        mSession.setAccelerationReliability(Reliability
            .fromInt(accelReliabilityInt));
        mSession.setTouchReliability(Reliability.fromInt(touchReliabilityInt));
    }

    @RpcMethod
    public void enableTouch(boolean value) {
        Log.d(TAG, "enableTouch: " + value);
        mSession.enableTouch(value);
    }

    @RpcMethod
    public void setTouchInterval(float interval) {
        Log.d(TAG, "setTouchInterval: " + interval);
        mSession.setTouchInterval((int) (interval * 1000.0f));
    }
    
    @RpcMethod
    public void enableGyro(boolean value) {
        Log.d(TAG, "enableGyro: " + value);
        mSession.enableGyro(value);
    }
    
    @RpcMethod
    public void setGyroInterval(float value) {
        Log.d(TAG, "setGyroInterval: " + value);
        mSession.setGyroInterval((int) (value * 1000.0f));
    }
    
    @RpcMethod
    public void enableOrientation(boolean value) {
        Log.d(TAG, "enableOrientation: " + value);
        mSession.enableOrientation(value);
    }
    
    @RpcMethod
    public void setOrientationInterval(final float value) {
        Log.d(TAG, "setOrientationInterval: " + value);
        mSession.setOrientationInterval((int) (value * 1000.0f));
    }

    @RpcMethod
    public void loadControlsUrl(String url) {
        mSession.loadControlsUrl(url);
    }

    @RpcMethod
    public void messageToJs(String messageName, TaggedArray params) {
        // Only the TaggedArray's values array is kept as the message parameters.
        mSession.addMessageToJs(new MessageToJs(messageName, params.values));
    }
}
