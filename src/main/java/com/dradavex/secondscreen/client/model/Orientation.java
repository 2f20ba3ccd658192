/*
 * Holds four floats, x, y, z and w, and writes and reads them in that order. It differs from
 * Acceleration and Gyro only by the fourth field and its own CLASS_ID. update sets all four
 * together, and readExternal must consume exactly what writeExternal wrote.
 */
package com.dradavex.secondscreen.client.model;

import com.dradavex.secondscreen.client.io.Externalisable;
import com.dradavex.secondscreen.client.io.Reader;
import com.dradavex.secondscreen.client.io.Writer;

public class Orientation implements Externalisable
{
	private static final short CLASS_ID = 23;

	public float x;
	public float y;
	public float z;
	public float w;

	public Orientation()
	{
	}

	public void update(float x, float y, float z, float w)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}

	@Override
	public void readExternal(Reader in)
	{
		x = in.readFloat();
		y = in.readFloat();
		z = in.readFloat();
		w = in.readFloat();
	}

	@Override
	public void writeExternal(Writer out)
	{
		out.writeFloat(x);
		out.writeFloat(y);
		out.writeFloat(z);
		out.writeFloat(w);
	}

	@Override
	public short getClassId()
	{
		return CLASS_ID;
	}
}
