/*
 * Exposes the internal array of a ByteArrayOutputStream and adds writeAscii, which grows the array
 * by doubling and writes each char as one byte.
 */
package com.dradavex.secondscreen.client.util;

import java.io.ByteArrayOutputStream;

public class UnsafeByteArrayOutputStream extends ByteArrayOutputStream {
	

	public UnsafeByteArrayOutputStream() {
		super();
	}

	public UnsafeByteArrayOutputStream(int size) {
		super(size);
	}
	
	public byte[] getBuffer() {
		return buf;
	}
	
	private int nextSize(int desired) {
		int capacity = buf.length;
		while(capacity < desired) {
			capacity *= 2;
		}
		return capacity;
	}
	
	/**
	 * Each char keeps only its low 8 bits, so only characters below 256 are written as given;
	 * count is advanced once after the loop.
	 */
	public void writeAscii(char[] data, int start, int length) {
		if(count+length > buf.length) {
			byte[] copy = new byte[nextSize(count+length)];
			System.arraycopy(buf, 0, copy, 0, count);
			buf = copy;
		}
		final int stop = start+length;
		byte[] b = buf;
		int c = count;
		for(int i = start; i < stop; i++) {
			b[c++] = (byte) data[i];
		}
		count = c;
	}

}
