/*
 * A plain holder whose package-private setters let only classes of the parser package fill it;
 * readers get the id and a Bitmap that may be null.
 */
package com.dradavex.secondscreen.client.controls.parser;

import android.graphics.Bitmap;

/**
 * An image of the scheme, referred to by id from each Asset's resourceRef. The image stays null
 * when its data could not be decoded.
 */
public class Resource
{
	private int id;
	private Bitmap image;

	public int getId()
	{
		return id;
	}

	void setId(int id)
	{
		this.id = id;
	}

	public Bitmap getImage()
	{
		return image;
	}

	void setImage(Bitmap image)
	{
		this.image = image;
	}
}
