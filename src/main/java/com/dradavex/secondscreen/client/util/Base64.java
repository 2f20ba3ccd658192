package com.dradavex.secondscreen.client.util;

/**
 * Decodes base64 text held in a byte buffer back into the same buffer.
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * Decodes buf[offset, offset + length) and writes the bytes to buf from index 0. Line breaks
	 * and other white space in the text are skipped.
	 * 
	 * @return the number of decoded bytes.
	 * @throws IllegalArgumentException
	 *             if the text is not valid base64.
	 */
	public static int decodeInPlace(byte[] buf, int offset, int length) {
		final byte[] decoded = android.util.Base64.decode(buf, offset, length,
				android.util.Base64.DEFAULT);
		System.arraycopy(decoded, 0, buf, 0, decoded.length);
		return decoded.length;
	}
}
