/*
 * Throttles one hardware sensor's events and forwards them to a SensorSender, which receives
 * accuracy changes unfiltered. Enabling starts a dedicated HandlerThread and registers this object
 * as listener with events delivered on that thread; disabling unregisters and quits the thread.
 * onSensorChanged, running on that thread, forwards at most one event per interval, using
 * mLastUpdate as the time of the last slot that was used.
 */
package com.dradavex.secondscreen.client.session;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.dradavex.secondscreen.client.io.Reliability;

class SensorSession implements SensorEventListener {
	
	
	private final SensorManager mSensorManager;
	private final Sensor mSensor;
	/**
	 * Volatile because setInterval can change it from another thread while sensor events read it
	 * on the session thread.
	 */
	private volatile long mInterval = 100L;
	private boolean mEnabled = false;
	private final SensorSender mSender;
	
	private HandlerThread mThread;
	private long mLastUpdate;
	
	SensorSession(SensorSender sender, Sensor sensor, SensorManager manager) {
		mSender = sender;
		mSensorManager = manager;
		mSensor = sensor;
	}
	
	void setReliability(Reliability reliability) {
		mSender.setReliability(reliability);
	}
	
	boolean hasSensor() {
		return mSensor != null;
	}
	
	void setEnabled(boolean enable) {
		// A session built without a sensor stays disabled, so no thread is ever started.
		if(mSensor == null) return;
		
		if(mEnabled != enable) {
			mEnabled = enable;
			if(mEnabled) {
				mThread = new HandlerThread(mSensor.getName()+"Session");
				mThread.start();
				Handler handler = new Handler(mThread.getLooper());
				mLastUpdate = SystemClock.uptimeMillis();
				mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME, handler);
			} else {
				mSensorManager.unregisterListener(this);
				mThread.quit();
				mThread = null;
			}
		}
	}
	
	void setInterval(int value) {
		if(value != mInterval) {
			// Clamped to at least 10 ms.
			mInterval = Math.max(10, value);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		mSender.onAccuracyChanged(sensor, accuracy);	
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		final long now = SystemClock.uptimeMillis();
		final long next = mLastUpdate + mInterval;
		if(now >= next) {
			if(next > 0) {
				// Advances to the latest whole-interval slot not after now, keeping a fixed grid:
				// last 1000, interval 100, now 1250 gives next 1100, then 1100 + (150/100)*100 =
				// 1200.
				mLastUpdate = next + ((now - next)/mInterval)*mInterval;
			} else {
				mLastUpdate = now;
			}
			mSender.onSensorChanged(event);
		}
	}
	
}
