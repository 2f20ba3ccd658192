/*
 * State of one slider, made of its float value, its integer id and whether it is pressed, sent in
 * that order under class id 25.
 */
package com.dradavex.secondscreen.client.model;

import com.dradavex.secondscreen.client.io.Externalisable;
import com.dradavex.secondscreen.client.io.Reader;
import com.dradavex.secondscreen.client.io.Writer;

public class SliderState implements Externalisable
{
	private static final short CLASS_ID = 25;

	public float value;
	public int sliderId;
	public boolean down;

	public SliderState()
	{
	}

	@Override
	public void readExternal(Reader in)
	{
		// The order float, int, boolean mirrors writeExternal. Reordering either side would
		// misread every later field.
		value = in.readFloat();
		sliderId = in.readInt();
		down = in.readBoolean();
	}

	@Override
	public void writeExternal(Writer out)
	{
		out.writeFloat(value);
		out.writeInt(sliderId);
		out.writeBoolean(down);
	}


	@Override
	public short getClassId()
	{
		return CLASS_ID;
	}
}
