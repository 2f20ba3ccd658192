/*
 * Output counterpart of Reader; implementations must emit values so the matching Reader reads them
 * back in the same call order.
 */
package com.dradavex.secondscreen.client.io;

/** Writes primitives and objects to stream */
public interface Writer {

	void writeBoolean(boolean value);
	void writeShort(short value);
	void writeInt(int value);
	void writeUnsignedInt(long value);
	void writeFloat(float value);
	void writeDouble(double value);
	void writeUTF(String value);
	void writeObject(Externalisable obj);
}
