/*
 * Presents a growable ByteBuffer as an OutputStream. It starts with a pooled buffer and, when a
 * write would pass the capacity, doubles into a new heap buffer, copies the written bytes and
 * returns the old one to the pool. Callers must fetch getArray or getBuffer again after writing,
 * since growth replaces the buffer.
 */
package com.dradavex.secondscreen.client.util;

import com.dradavex.secondscreen.client.io.ByteBufferPool;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class ByteBufferOutputStream extends OutputStream {
	
	private ByteBuffer mBuffer;
	
	public ByteBufferOutputStream() {
		super();
		mBuffer = ByteBufferPool.allocate();
	}
	
	public int position() {
		return mBuffer.position();
	}
	
	public void position(int value) {
		mBuffer.position(value);
	}
	
	public byte[] getArray() {
		return mBuffer.array();
	}
	
	public ByteBuffer getBuffer() {
		return mBuffer;
	}

	private int nextSize(int desired) {
		int capacity = mBuffer.capacity();
		while(capacity < desired) {
			capacity *= 2;
		}
		return capacity;
	}

	/**
	 * Capacity 256, position 250, a 10-byte write: desired 260 doubles to 512, and flip then put
	 * copies the 250 bytes, leaving position 250 in the new buffer.
	 */
	private void reserve(int length) {
		final int desired = length+mBuffer.position();
		if(desired > mBuffer.capacity()) {
			final int size = nextSize(desired);
			final ByteBuffer nb = ByteBuffer.allocate(size);
			mBuffer.flip();
			nb.put(mBuffer);
			ByteBufferPool.recycle(mBuffer);
			mBuffer = nb;
		}
	}

	@Override
	public void write(int oneByte) throws IOException {
		reserve(1);
		mBuffer.put((byte) oneByte);
	}
	
	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		reserve(length);
		mBuffer.put(buffer, offset, length);
	}

}
