/*
 * Sends quaternion-style readings on the ORIENTATION channel, filling in the scalar part when the
 * sensor gives only three values. It remaps x and y to the display rotation fixed at construction
 * and reuses one Orientation object for every event.
 */
package com.dradavex.secondscreen.client.session;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.util.FloatMath;
import android.view.Surface;

import com.dradavex.secondscreen.client.channel.CachedSender;
import com.dradavex.secondscreen.client.channel.ChannelType;
import com.dradavex.secondscreen.client.io.PacketSender;
import com.dradavex.secondscreen.client.io.Reliability;
import com.dradavex.secondscreen.client.model.Orientation;

class OrientationSender implements SensorSender {

    private final CachedSender<Orientation> sender;
    private final Orientation orientation;
    private final int rotation;

    public OrientationSender(final PacketSender packetSender, final int rotation) {
        this.sender =
            new CachedSender<Orientation>(packetSender,
                ChannelType.ORIENTATION);
        this.rotation = rotation;
        this.orientation = new Orientation();
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
        // no-op
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float w;

        // A fourth value, when present, is used directly as w.
        if (event.values.length == 4) {
            w = event.values[3];
        } else {
            // Derive the scalar part of the unit quaternion from x, y and z
            float norm = 1 - x * x - y * y - z * z;
            // A non-positive remainder yields w = 0 rather than the root of a negative number; x =
            // 0.6 and y = z = 0 give w = sqrt(0.64) = 0.8.
            w = norm > 0 ? FloatMath.sqrt(norm) : 0f;
        }

        // Only x and y are swapped or negated for the screen rotation, while z and w stay; other
        // rotation values resend the previous quaternion.
        if (rotation == Surface.ROTATION_0) {
            this.orientation.update(x, y, z, w);
        } else if (Surface.ROTATION_90 == rotation) {
            this.orientation.update(-y, x, z, w);
        } else if (Surface.ROTATION_180 == rotation) {
            this.orientation.update(-x, -y, z, w);
        } else if (Surface.ROTATION_270 == rotation) {
            this.orientation.update(y, -x, z, w);
        }

        this.sender.send(orientation);
    }

    @Override
    public void setReliability(final Reliability reliability) {
        this.sender.setReliability(reliability);
    }

}
