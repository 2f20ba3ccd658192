/*
 * A three-float reading in the same x, y, z layout as Acceleration, told apart from it only by its
 * CLASS_ID. update overwrites the fields in place, so one instance can be reused for each sample
 * instead of allocating.
 */
package com.dradavex.secondscreen.client.model;

import com.dradavex.secondscreen.client.io.Externalisable;
import com.dradavex.secondscreen.client.io.Reader;
import com.dradavex.secondscreen.client.io.Writer;

public class Gyro implements Externalisable
{
	private static final short CLASS_ID = 22;

	public float x;
	public float y;
	public float z;

	public Gyro()
	{
	}

	public void update(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public void readExternal(Reader in)
	{
		x = in.readFloat();
		y = in.readFloat();
		z = in.readFloat();
	}

	@Override
	public void writeExternal(Writer out)
	{
		out.writeFloat(x);
		out.writeFloat(y);
		out.writeFloat(z);
	}

	@Override
	public short getClassId()
	{
		return CLASS_ID;
	}
}
