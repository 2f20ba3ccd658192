/*
 * Wraps android.util.Base64 so that callers can reuse their input buffer for the output.
 */
package com.dradavex.secondscreen.client.util;

/**
 * Decodes base64 text held in a byte buffer back into the same buffer.
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * Decodes buf[offset, offset + length) and writes the bytes to buf from index 0. Characters
	 * outside the base64 alphabet, such as line breaks, are skipped.
	 * 
	 * @return the number of decoded bytes.
	 * @throws IllegalArgumentException
	 *             if what remains has a bad length or padding.
	 */
	public static int decodeInPlace(byte[] buf, int offset, int length) {
		// The decoder returns a new array that is never longer than three quarters of the input
		// length; for example, 8 characters give at most 6 bytes. So the copy always fits in buf.
		final byte[] decoded = android.util.Base64.decode(buf, offset, length,
				android.util.Base64.DEFAULT);
		// Bytes of buf past the returned count keep their old contents.
		System.arraycopy(decoded, 0, buf, 0, decoded.length);
		return decoded.length;
	}
}
