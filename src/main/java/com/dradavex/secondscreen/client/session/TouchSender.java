/*
 * Turns already-transformed MotionEvents into a TouchSet keyed by pointer id and sends it over the
 * touch channel on demand. Down events add a touch, up events mark it ended, cancel cancels all,
 * and any other action moves every tracked pointer. sendData sends only when touches exist, then
 * drops completed touches and marks the rest stationary, so an ended touch goes out once before
 * removal.
 */
package com.dradavex.secondscreen.client.session;

import android.graphics.Matrix;
import android.graphics.Point;
import android.view.MotionEvent;

import com.dradavex.secondscreen.client.channel.CachedSender;
import com.dradavex.secondscreen.client.channel.ChannelType;
import com.dradavex.secondscreen.client.io.PacketSender;
import com.dradavex.secondscreen.client.io.Reliability;
import com.dradavex.secondscreen.client.model.Touch;
import com.dradavex.secondscreen.client.model.TouchPhase;
import com.dradavex.secondscreen.client.model.TouchSet;

class TouchSender implements OnTransformedTouchListener {
	private final CachedSender<TouchSet> sender;
	private final TouchSet touchSet;
	/**
	 * Scratch buffer reused for every point transform; each call overwrites the previous result.
	 */
	private final float[] tempPoint = new float[2];


	public TouchSender(PacketSender packetSender) {
		sender = new CachedSender<TouchSet>(packetSender, ChannelType.TOUCH);
		touchSet = new TouchSet();
	}
	
	private float[] transformPoint(Matrix matrix, MotionEvent event, int pointer) {
		tempPoint[0] = event.getX(pointer);
		tempPoint[1] = event.getY(pointer);
		matrix.mapPoints(tempPoint);
		return tempPoint;
	}
	
	@Override
	public void onTransformedTouch(MotionEvent event, Matrix matrix, Point size) {
		final int numberTouches = event.getPointerCount();
		final int action = event.getAction();
		final int actionCode = action & MotionEvent.ACTION_MASK;
		// Index of the pointer that caused a pointer down or up, taken from the action bits.
		final int actionIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		
		switch(actionCode) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN: {
			
			final float[] transformed = transformPoint(matrix, event, actionIndex);
			final int id = event.getPointerId(actionIndex);
			final Touch touch = new Touch(id, transformed[0], transformed[1], size.x, size.y);
			touchSet.setTouch(touch, id);
			
			break;
		}
		case MotionEvent.ACTION_CANCEL:
			touchSet.cancelAllTouches();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP: {
			final int id = event.getPointerId(actionIndex);
			final Touch touch = touchSet.getTouch(id);
			if(touch != null) {
				touch.setPhase(TouchPhase.ENDED);
			}
			break;
		}
		// Move and other actions update all pointers, ignoring ids not already in the set, such as
		// a pointer whose down was never seen.
		default: {
			for(int i=0; i < numberTouches; i++) {
				
				final float[] transformed = transformPoint(matrix, event, i);
				final int id = event.getPointerId(i);
				final Touch touch = touchSet.getTouch(id);
				if(touch != null) {
					touch.moveTo(transformed[0], transformed[1]);
				}
				
			}
			break;
		}
		}

	}
	
	public void sendData() {
		if(touchSet.hasTouches()) {
			sender.send(touchSet);
			touchSet.clearCompletedTouches();
			touchSet.markStationaryTouches();
		}
	}
	
	public void reset() {
		touchSet.clear();
	}
	
	public void setReliability(Reliability reliability) {
		sender.setReliability(reliability);
	}
	
	public Reliability getReliability() {
		return sender.getReliability();
	}
	


}
