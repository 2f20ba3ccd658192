package com.dradavex.secondscreen.client.session;

import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.dradavex.secondscreen.client.io.Reliability;

/**
 * Decouples touch handling from the caller's thread: incoming events are copied and queued to a
 * private HandlerThread, which applies them to the TouchSender and schedules SEND_TOUCHES.
 * setEnabled(true) must come before events are accepted; it resets the sender and starts the
 * thread, while disabling clears both message types and quits it. Under unreliable delivery each
 * send is repeated a bounded number of times.
 */
class TouchSession implements Handler.Callback, OnTransformedTouchListener {
	
	private final TouchSender mSender;
	private volatile long mInterval = 100L;
	private boolean mEnabled = false;
	
	/**
	 * Created in setEnabled(true) and used afterwards by the handler thread.
	 */
	private HandlerThread mThread;
	private Handler mHandler;
	private long mLastUpdate;

	private static final int UPDATE_TOUCH = 1;
	private static final int SEND_TOUCHES = 2;
	/**
	 * Counts repeat sends after the first: count runs 0, 1, 2, 3, giving up to three resends.
	 */
	private static final int MAX_REPEATS = 3;

	
	TouchSession(TouchSender sender) {
		mSender = sender;	
	}
	
	void setEnabled(boolean enable) {
		if(mEnabled != enable) {
			mEnabled = enable;
			if(mEnabled) {
				mSender.reset();
				mThread = new HandlerThread("TouchSession");
				mThread.start();
				mHandler = new Handler(mThread.getLooper(), this);
				mLastUpdate = SystemClock.uptimeMillis();
			} else {
				mHandler.removeMessages(SEND_TOUCHES);
				mHandler.removeMessages(UPDATE_TOUCH);
				mThread.quit();
				mThread = null;
			}
		}
	}
	
	/**
	 * Unlike SensorSession this value is not clamped.
	 */
	void setInterval(int value) {
		if(value != mInterval) {
			mInterval = value;
		}
	}


	@Override
	public boolean handleMessage(Message msg) {
		if(UPDATE_TOUCH == msg.what) {
			MotionEvent event = (MotionEvent) msg.obj;
			updateTouches(event);
			return true;
		} else if(SEND_TOUCHES == msg.what) {
			sendTouches(msg.arg1);
			return true;
		}
		return false;
	}
	
	private void updateTouches(MotionEvent event) {
		mSender.onTransformedTouch(event, mLastMatrix, mLastBounds);
		event.recycle();
		
		final long now = SystemClock.uptimeMillis();
		// Sends are scheduled half an interval after the last send: interval 100, last send 1000,
		// now 1030 gives 1050 if nothing is pending; at now 1060 the pending send is replaced by
		// an immediate one.
		final long next = mLastUpdate+(mInterval/2);
		if(now >= next) {
			//well that was late...
			mHandler.removeMessages(SEND_TOUCHES);
			mHandler.sendEmptyMessage(SEND_TOUCHES);
		} else if(!mHandler.hasMessages(SEND_TOUCHES)) {
			mHandler.sendEmptyMessageAtTime(SEND_TOUCHES, next);
		}
	
	}
	
	/**
	 * count is arg1 of the message, 0 for sends from updateTouches.
	 */
	private void sendTouches(int count) {
		mSender.sendData();
		mLastUpdate = SystemClock.uptimeMillis();
		
		//repeats to consider for unreliable delivery.
		if(count < MAX_REPEATS && mSender.getReliability() == Reliability.UNRELIABLE && !mHandler.hasMessages(SEND_TOUCHES)) {
			Message msg = mHandler.obtainMessage(SEND_TOUCHES, count + 1, 0);
			mHandler.sendMessageDelayed(msg, mInterval);
		}
	}
	
	/**
	 * Latest matrix and bounds from the caller, read by the handler thread when a queued event is
	 * applied.
	 */
	private volatile Matrix mLastMatrix;
	private volatile Point mLastBounds;

	@Override
	public void onTransformedTouch(MotionEvent event, Matrix matrix, Point size) {
		if(mEnabled) {
			mLastMatrix = matrix;
			mLastBounds = size;
			// The event is copied with MotionEvent.obtain because it is handled later on another
			// thread; updateTouches recycles the copy.
			mHandler.sendMessage(mHandler.obtainMessage(UPDATE_TOUCH, MotionEvent.obtain(event)));
		}
	}

	public void setReliability(Reliability reliability) {
		mSender.setReliability(reliability);		
	}
	
}
