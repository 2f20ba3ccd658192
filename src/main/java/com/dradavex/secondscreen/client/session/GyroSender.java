/*
 * Forwards three-axis readings unscaled on the GYRO channel. The axes are remapped to the display
 * rotation fixed at construction, and one Gyro object is reused for every event.
 */
package com.dradavex.secondscreen.client.session;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.view.Surface;

import com.dradavex.secondscreen.client.channel.CachedSender;
import com.dradavex.secondscreen.client.channel.ChannelType;
import com.dradavex.secondscreen.client.io.PacketSender;
import com.dradavex.secondscreen.client.io.Reliability;
import com.dradavex.secondscreen.client.model.Gyro;

class GyroSender implements SensorSender {

    private final CachedSender<Gyro> sender;
    private final Gyro gyro;
    private final int rotation;

    public GyroSender(final PacketSender packetSender, final int rotation) {
        this.sender =
            new CachedSender<Gyro>(packetSender, ChannelType.GYRO);
        this.rotation = rotation;
        this.gyro = new Gyro();
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
        // no-op
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        // Values pass through without unit conversion, unlike in AccelerationSender.
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // For ROTATION_90 the reading (1, 2, 3) is sent as (-2, 1, 3), and z never changes. Any
        // other rotation value resends the previous reading.
        if (rotation == Surface.ROTATION_0) {
            this.gyro.update(x, y, z);
        } else if (Surface.ROTATION_90 == rotation) {
            this.gyro.update(-y, x, z);
        } else if (Surface.ROTATION_180 == rotation) {
            this.gyro.update(-x, -y, z);
        } else if (Surface.ROTATION_270 == rotation) {
            this.gyro.update(y, -x, z);
        }

        this.sender.send(gyro);
    }

    @Override
    public void setReliability(final Reliability reliability) {
        this.sender.setReliability(reliability);
    }
}
