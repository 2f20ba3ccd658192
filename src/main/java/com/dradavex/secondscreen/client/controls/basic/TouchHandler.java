/*
 * Contract for elements that react to touches: hit testing, touch marking, visibility and a redraw
 * region.
 */
package com.dradavex.secondscreen.client.controls.basic;

import android.graphics.PointF;
import android.graphics.RectF;

interface TouchHandler
{
	// Mark off a touch
	public boolean markTouch(final PointF point);
	
	public boolean isHidden();
	public boolean contains(PointF touchInModel);
	public RectF getDirtyRect();
}
