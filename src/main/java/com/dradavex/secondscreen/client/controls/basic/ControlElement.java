/*
 * Common contract for the controls ControlView draws: id, drawing, bounds, visibility and cleanup.
 */
package com.dradavex.secondscreen.client.controls.basic;

import android.graphics.Canvas;
import android.graphics.RectF;

interface ControlElement {
    int getId();
    void draw(Canvas canvas);
    RectF getBounds();
    boolean isHidden();
    void cleanUp();
}
