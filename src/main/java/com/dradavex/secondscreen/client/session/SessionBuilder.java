/*
 * Builds the touch and sensor sessions, each wrapping a sender bound to the shared PacketSender.
 * The display rotation relative to portrait is computed once in the constructor and handed to
 * every sensor sender, so the sessions assume the rotation does not change afterwards. A sensor
 * that the device lacks is passed as null, and the resulting SensorSession reports hasSensor()
 * false.
 */
package com.dradavex.secondscreen.client.session;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import com.dradavex.secondscreen.client.io.PacketSender;

import java.util.List;

class SessionBuilder {

	
	private final SensorManager mSensorManager;
	private final PacketSender mSender;
	private final int mRotation;
	
	SessionBuilder(PacketSender sender, Context context) {
		mRotation = rotationFromPortrait(context);
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mSender = sender;
	}
	
	private static int rotationFromPortrait(Context context) {
		WindowManager windowMan = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int rotIndex = windowMan.getDefaultDisplay().getRotation();
		Configuration config = context.getResources().getConfiguration();
		// Detects a device whose natural orientation is landscape: landscape at rotation 0 or 180,
		// or portrait at 90 or 270. Such a device held in landscape at rotation 0 yields
		// ROTATION_270; every other case yields ROTATION_0.
		if ((config.orientation == Configuration.ORIENTATION_LANDSCAPE && (rotIndex == Surface.ROTATION_0 || rotIndex == Surface.ROTATION_180))
            || (config.orientation == Configuration.ORIENTATION_PORTRAIT && (rotIndex == Surface.ROTATION_90 || rotIndex == Surface.ROTATION_270))) {
        	return Surface.ROTATION_270;
        } 
        return Surface.ROTATION_0;
	}
	
	TouchSession buildTouchSession() {
		return new TouchSession(new TouchSender(mSender));
	}
	
	SensorSession buildAccelerationSession() {
		return new SensorSession(new AccelerationSender(mSender, mRotation), mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), mSensorManager);
	}
	
	SensorSession buildGyroSession() {
		return new SensorSession(new GyroSender(mSender, mRotation), mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), mSensorManager);
	}
	
	SensorSession buildOrientationSession() {
		return new SensorSession(new OrientationSender(mSender, mRotation), findRotationVectorSensor(), mSensorManager);
	}
	
	/**
	 * Returns null unless a gyroscope exists and some rotation vector sensor has a vendor string
	 * containing the given text and a version of 3 or higher; the first match in list order wins.
	 */
	private Sensor findRotationVectorSensor() {
		final Sensor defaultSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		if(defaultSensor != null) {
			List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ROTATION_VECTOR);
			for(Sensor sensor : sensors) {
				if(sensor.getVendor().contains("Google Inc.") && sensor.getVersion() >= 3) {
					return sensor;
				}
			}
		}
		return null;
	}
	
}
