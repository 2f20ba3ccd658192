/*
 * Sensor listener whose outgoing packets can have their reliability changed.
 */
package com.dradavex.secondscreen.client.session;

import android.hardware.SensorEventListener;

import com.dradavex.secondscreen.client.io.Reliability;

interface SensorSender extends SensorEventListener {
    void setReliability(Reliability reliability);
}
