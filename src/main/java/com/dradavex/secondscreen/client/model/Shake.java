/*
 * Shake event with no fields of its own, sent under class id 13. Its body on the wire is a single
 * int of 0.
 */
package com.dradavex.secondscreen.client.model;

import com.dradavex.secondscreen.client.io.Externalisable;
import com.dradavex.secondscreen.client.io.Reader;
import com.dradavex.secondscreen.client.io.Writer;

public class Shake implements Externalisable
{
	private static final short CLASS_ID = 13;

	public Shake()
	{
	}
	@Override
	public void readExternal(Reader in)
	{
	}

	@Override
	public void writeExternal(Writer out)
	{
		out.writeInt(0);
	}

	@Override
	public short getClassId()
	{
		return CLASS_ID;
	}

}
