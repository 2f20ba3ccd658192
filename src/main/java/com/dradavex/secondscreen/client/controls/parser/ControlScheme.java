/*
 * Holds the result of parsing one layout: the root element's touch, accelerometer, size and
 * orientation settings, the image resources and the ordered display objects. The parser fills it
 * through package-private setters and adders, and consumers read it through public getters, which
 * hand out the live collections rather than copies.
 */
package com.dradavex.secondscreen.client.controls.parser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ControlScheme
{
	private boolean touchEnabled;
	private boolean accelerometerEnabled;
	private int width, height;
	
	/**
	 * Resources are kept in document order.
	 */
	private final Collection<Resource> resources = new ArrayList<Resource>();
	/**
	 * Display objects are kept in document order, which is the order getLayout returns them.
	 */
	private final List<DisplayObject> layout = new ArrayList<DisplayObject>();
	
	private Orientation orientation;
	
	public Orientation getOrientation()
	{
		return orientation;
	}

	void setOrientation(Orientation orientation)
	{
		this.orientation = orientation;
	}

	public boolean isTouchEnabled()
	{
		return touchEnabled;
	}

	public void setTouchEnabled(boolean touchEnabled)
	{
		this.touchEnabled = touchEnabled;
	}

	public boolean isAccelerometerEnabled()
	{
		return accelerometerEnabled;
	}

	public void setAccelerometerEnabled(boolean accelerometerEnabled)
	{
		this.accelerometerEnabled = accelerometerEnabled;
	}

	void addResource(Resource res)
	{
		resources.add(res);
	}

	public Collection<Resource> getResources()
	{
		return resources;
	}
	
	void addDisplayObject(DisplayObject disp)
	{
		layout.add(disp);
	}

	public List<DisplayObject> getLayout()
	{
		return layout;
	}

	public int getWidth()
	{
		return width;
	}

	void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	void setHeight(int height)
	{
		this.height = height;
	}
	
	/**
	 * Only width is consulted: a scheme with a positive width counts as sized even if its height
	 * was never set, and the default of 0 counts as unsized.
	 */
	public boolean hasSize()
	{
		if (width > 0)
			return true;
		
		return false;
	}
}
