/*
 * Holds one slice of a larger byte payload: setId groups the slices, startByte is the slice's
 * offset, totalSize is the length of the whole payload, and buffer holds chunkSize bytes.
 */
package com.dradavex.secondscreen.client.model;

import com.dradavex.secondscreen.client.io.Externalisable;
import com.dradavex.secondscreen.client.io.Reader;
import com.dradavex.secondscreen.client.io.Writer;

public class ByteChunk implements Externalisable
{
	private static final short CLASS_ID = 14;

	public String setId;
	public int startByte;
	public int totalSize;
	public int chunkSize;
	public byte[] buffer;

	public ByteChunk()
	{
	}
	@Override
	public void readExternal(Reader in)
	{
		setId = in.readUTF();
		startByte = in.readInt();
		// chunkSize comes before totalSize on the wire even though the fields are declared the
		// other way round, and it must be read before the bytes because it sets how many follow.
		chunkSize = in.readInt();
		totalSize = in.readInt();
		buffer = in.getBytes(chunkSize);
	}

	@Override
	public void writeExternal(Writer out)
	{
	}
	@Override
	public short getClassId()
	{
		return CLASS_ID;
	}

}
