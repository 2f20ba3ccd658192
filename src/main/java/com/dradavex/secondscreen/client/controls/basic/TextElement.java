/*
 * A drawable control element that renders one line of text with its own Paint. The parser-side
 * setters fix the text, color, size and horizontal scale, and setBounds supplies the position;
 * text and bounds must both be set before draw is called.
 */
package com.dradavex.secondscreen.client.controls.basic;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;

class TextElement implements ControlElement
{
	private final int id;
	/**
	 * Each element owns its Paint, so color, size and horizontal scale never leak between
	 * elements; draw changes the size only for the duration of one call.
	 */
	private final Paint paint = new Paint();
	
	private RectF bounds;
	private boolean hidden;
	
	private String text;
	
	
	TextElement(final int id)
	{
		this.id = id;
	}

	@Override
    public int getId()
	{
	    return id;
	}

	@Override
    public void draw(Canvas canvas)
	{
	    // The text baseline is placed at bounds.bottom and its start at bounds.left, so glyphs
	    // extend upward from the bottom edge of the bounds.
	    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	    {
	    	// Just draw at native size
	    	canvas.drawText(text, bounds.left, bounds.bottom, paint);
	    }
	    else
	    {
	    	// Draw the text enlarged on a scaled-down canvas
	    	final float textSize = paint.getTextSize();
	    	// Worked example: a text size of 20 is drawn at 20000 on a canvas scaled by 0.001, and
	    	// the coordinates are multiplied by 1000, so the on-screen size and position match the
	    	// unscaled branch.
	    	final float zoomFactor = 1000.0f;
	    	// Saving the canvas first keeps the shrink local to this element, so later elements
	    	// drawn on the same canvas are unaffected.
	    	canvas.save();
	    	canvas.scale(1/zoomFactor, 1/zoomFactor);
	    	paint.setTextSize(textSize * zoomFactor);
            canvas.drawText(text, bounds.left * zoomFactor, bounds.bottom * zoomFactor, paint);
            canvas.restore();
            // Restores the stored size so the next draw starts from the original value rather than
            // compounding the factor.
            paint.setTextSize(textSize);
            
        }
    }

	@Override
    public RectF getBounds()
	{
	    return bounds;
    }
	
	public void setBounds(final RectF bounds)
	{
		this.bounds = bounds;
	}

	@Override
    public boolean isHidden()
	{
	    return hidden;
    }

	public void setHidden(final boolean hidden)
	{
	    this.hidden = hidden;
    }

	@Override
    public void cleanUp()
	{
	    // Nothing to do
    }
	
	void setText(String text)
	{
		this.text = text;
	}
	
	void setColor(int color)
	{
		paint.setColor(color);
	}

	void setTextSize(float textSize)
	{
		paint.setTextSize(textSize);
    }

	/**
	 * Example: an aspect ratio of 2 gives a text scale of 0.5, halving glyph width.
	 */
	void setAspectRatio(float aspectRatio)
	{
		// Compensate the horizontal text scale for the aspect ratio
		paint.setTextScaleX(1 / aspectRatio);
    }

}
