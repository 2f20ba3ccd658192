/*
 * Counts only bytes that are actually returned. read(byte[]) also passes through the
 * three-argument override by way of FilterInputStream, so it is counted too.
 */
package com.dradavex.secondscreen.client.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read through it, for parse progress.
 */
public class ProgressInputStream extends FilterInputStream {

	private int mBytesRead;

	public ProgressInputStream(InputStream in) {
		super(in);
	}

	public int getBytesRead() {
		return mBytesRead;
	}

	@Override
	public int read() throws IOException {
		final int b = super.read();
		// End of stream returns -1, which must not add to the count.
		if (b >= 0) {
			mBytesRead++;
		}
		return b;
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		final int read = super.read(buffer, offset, count);
		// A result of 0 or -1 adds nothing.
		if (read > 0) {
			mBytesRead += read;
		}
		return read;
	}
}
