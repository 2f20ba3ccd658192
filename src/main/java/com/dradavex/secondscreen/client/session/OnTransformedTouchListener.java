/*
 * Callers map the event's view coordinates through the matrix into the target's pixel space, whose
 * width and height are size.x and size.y.
 */
package com.dradavex.secondscreen.client.session;

import android.graphics.Matrix;
import android.graphics.Point;
import android.view.MotionEvent;

/**
 * Receives raw touch events with the matrix that maps view pixels to target pixels, and the
 * target size.
 */
public interface OnTransformedTouchListener {
    void onTransformedTouch(MotionEvent event, Matrix matrix, Point size);
}
