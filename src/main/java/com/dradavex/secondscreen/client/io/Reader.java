package com.dradavex.secondscreen.client.io;

/** Reads primitives and objects from wire storage. */
public interface Reader {
	
	/**
	 * No field names are stored, so calls must mirror the Writer calls that produced the data.
	 */
	boolean readBoolean();
	short readShort();
	int readInt();
	long readUnsignedInt();
	float readFloat();
	double readDouble();
	String readUTF();
	Externalisable readObject();
	byte[] getBytes(int numBytes);
}
