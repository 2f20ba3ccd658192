/*
 * Listens to a three-axis sensor, turns each reading into g units with the sign flipped, remaps
 * the axes to the display rotation fixed at construction and sends the result through a
 * CachedSender on the ACCELERATION channel. One Acceleration object is reused for every event.
 */
package com.dradavex.secondscreen.client.session;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.Surface;

import com.dradavex.secondscreen.client.channel.CachedSender;
import com.dradavex.secondscreen.client.channel.ChannelType;
import com.dradavex.secondscreen.client.io.PacketSender;
import com.dradavex.secondscreen.client.io.Reliability;
import com.dradavex.secondscreen.client.model.Acceleration;

class AccelerationSender implements SensorSender {

    private final CachedSender<Acceleration> sender;
    private final Acceleration accel;
    private final int rotation;

    public AccelerationSender(final PacketSender packetSender,
        final int rotation) {
        this.sender =
            new CachedSender<Acceleration>(packetSender, ChannelType.ACCELERATION);
        this.rotation = rotation;
        accel = new Acceleration();
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
        // no-op
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        // Dividing by minus standard gravity gives g units with reversed sign, so a reading of
        // 9.81 on z becomes about -1.
        float x = event.values[0] / -SensorManager.GRAVITY_EARTH;
        float y = event.values[1] / -SensorManager.GRAVITY_EARTH;
        float z = event.values[2] / -SensorManager.GRAVITY_EARTH;

        // Rotates the x/y axes to match the screen while z stays; for ROTATION_90 the reading (1,
        // 2, 3) goes out as (-2, 1, 3). A rotation value outside the four constants leaves the
        // previous values, which are still sent.
        if (rotation == Surface.ROTATION_0) {
            this.accel.update(x, y, z);
        } else if (Surface.ROTATION_90 == rotation) {
            this.accel.update(-y, x, z);
        } else if (Surface.ROTATION_180 == rotation) {
            this.accel.update(-x, -y, z);
        } else if (Surface.ROTATION_270 == rotation) {
            this.accel.update(y, -x, z);
        }

        this.sender.send(accel);
    }

    @Override
    public void setReliability(final Reliability reliability) {
        this.sender.setReliability(reliability);
    }
}
