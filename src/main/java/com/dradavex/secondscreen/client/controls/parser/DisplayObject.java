/*
 * Stores one layout element as parsed. This covers its type, id and handler name, a display
 * rectangle with an optional separate hit rectangle, visibility and sample mode, text styling,
 * value, dead zone, handle size, slider id and orientation, plus named assets that map to resource
 * references. The parser fills it through setters, and callers read it through getters and through
 * fillRect and fillHitRect, which write into a caller-supplied RectF.
 */
package com.dradavex.secondscreen.client.controls.parser;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class DisplayObject
{
	private String type;
	private int id;
	private String functionHandler;
	/**
	 * The display rectangle is exposed only through fillRect and fillHitRect.
	 */
	private float top, left, width, height;
	/**
	 * Set by setHitRect; when false, fillHitRect falls back to the display rectangle.
	 */
	private boolean hasHitRect;
	private float hitTop, hitLeft, hitWidth, hitHeight;
	private boolean hidden;
	private SampleMode sampleMode;
	
	private String text;
	private float textSize;
	private int color;
	
	private float value;
	/**
	 * Keeps the default of 0.25 unless a value of at most 1.0 is set.
	 */
	private float deadZone = 0.25f;
	private float handleWidth;
	private float handleHeight;
	private int sliderId;
	private Orientation orientation = Orientation.PORTRAIT;
	
	/**
	 * Stays null until the first addAsset; hasAssets and getResourceForName both handle the null
	 * case.
	 */
	private List<Asset> assets;
	
	public int getId()
	{
		return id;
	}

	void setId(int id)
	{
		this.id = id;
	}

	public boolean isHidden()
	{
		return hidden;
	}

	void setHidden(boolean hidden)
	{
		this.hidden = hidden;
	}

	public SampleMode getSampleMode()
	{
		return sampleMode;
	}

	void setSampleMode(SampleMode sampleMode)
	{
		this.sampleMode = sampleMode;
	}

	public String getType()
	{
		return type;
	}

	void setType(String type)
	{
		this.type = type;
	}

	void setTop(float top)
	{
		this.top = top;
	}

	void setLeft(float left)
	{
		this.left = left;
	}

	void setWidth(float width)
	{
		this.width = width;
	}

	void setHeight(float height)
	{
		this.height = height;
	}

	public String getFunctionHandler()
	{
		return functionHandler;
	}

	/**
	 * Example: top 10, left 20, width 100 and height 50 give left 20, top 10, right 120 and bottom
	 * 60. It writes into the caller's RectF instead of allocating one.
	 */
	public void fillRect(final RectF rect)
	{
		rect.top = top;
		rect.left = left;
		rect.bottom = top + height;
		rect.right = left + width;
	}
	
	public void fillHitRect(final RectF rect)
	{
		if (hasHitRect)
		{
			rect.top = hitTop;
			rect.left = hitLeft;
			rect.bottom = hitTop + hitHeight;
			rect.right = hitLeft + hitWidth;
		}
		else
			fillRect(rect);
	}
	
	void setHitRect(final float x, final float y, final float w, final float h)
	{
		hasHitRect = true;
		hitLeft = x;
		hitTop = y;
		hitWidth = w;
		hitHeight = h;
	}

	void setFunctionHandler(String functionHandler)
	{
		this.functionHandler = functionHandler;
	}

	void addAsset(final Asset asset)
	{
		if (assets == null)
			assets = new ArrayList<Asset>();
		
		assets.add(asset);
	}

	public String getText()
	{
		return text;
	}

	void setText(String text)
	{
		this.text = text;
	}

	public float getTextSize()
	{
		return textSize;
	}

	void setTextSize(float textSize)
	{
		this.textSize = textSize;
	}

	public int getColor()
	{
		return color;
	}

	void setColor(int color)
	{
		this.color = color;
	}

	public boolean hasAssets()
	{
		if (assets != null && assets.size() > 0)
			return true;
		
		return false;
		
	}
	
	/**
	 * The first asset with a matching name wins; the method returns -1 when there are no assets or
	 * no asset matches.
	 */
	public int getResourceForName(final String name)
	{
		if (assets == null)
			return -1;
		
		for (Asset a : assets)
		{
			if (name.equals(a.getName()))
				return a.getResourceRef();
		}
		
		return -1;
	}

	public float getDeadZone()
	{
		return deadZone;
	}

	void setDeadZone(float deadZone)
	{
		// Values above 1.0 are ignored and the previous dead zone is kept; for example, 1.5 leaves
		// 0.25 in place.
		if (deadZone <= 1.0f)
			this.deadZone = deadZone;
	}

	public Orientation getOrientation()
	{
		return orientation;
	}

	public void setOrientation(Orientation orientation)
	{
		this.orientation = orientation;
	}

	public float getHandleWidth()
	{
		return handleWidth;
	}

	public void setHandleWidth(float handleWidth)
	{
		this.handleWidth = handleWidth;
	}

	public float getHandleHeight()
	{
		return handleHeight;
	}

	public void setHandleHeight(float handleHeight)
	{
		this.handleHeight = handleHeight;
	}

	public float getValue()
	{
		return value;
	}

	public void setValue(float value)
	{
		this.value = value;
	}

	public int getSliderId()
	{
		return sliderId;
	}

	public void setSliderId(int sliderId)
	{
		this.sliderId = sliderId;
	}

}
