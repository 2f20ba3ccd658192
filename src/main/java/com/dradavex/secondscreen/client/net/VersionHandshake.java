/*
 * Holds a software version and a minimum required peer version, each packed into one int, and
 * converts them to and from a 12-byte little-endian frame or a two-number JSON array.
 * LOCAL_HANDSHAKE describes this build, and isTooOldFor compares one side's version against the
 * other's minimum using only major and minor. Malformed input yields a handshake of (0, 0), which
 * fails against any minimum with a nonzero major or minor.
 */
package com.dradavex.secondscreen.client.net;

import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

public final class VersionHandshake {
	private static final String TAG = "Handshake";

	/**
	 * 12 bytes: a length field, the version and the required version. The length written is 12 - 4
	 * = 8, the bytes that follow it.
	 */
	public static final int TOTAL_SIZE = 3 * Integer.SIZE / Byte.SIZE;

	/**
	 * 1.9.0 packs to 1 << 24 | 9 << 16 = 17367040, and 0.9.0 packs to 589824.
	 */
	private static final int VERSION = versionToInt(1, 9, 0);
	private static final int MIN_REQUIRED_VERSION = versionToInt(0, 9, 0);

	public static final VersionHandshake LOCAL_HANDSHAKE = new VersionHandshake(VERSION, MIN_REQUIRED_VERSION);

	private final int remoteVersion;
	private final int remoteRequired;

	private VersionHandshake(int v, int mr) {
		this.remoteVersion = v;
		this.remoteRequired = mr;
	}

	public static VersionHandshake fromBuffer(ByteBuffer b) {
		// Reads in the buffer's own byte order, which must be little-endian to match toByteBuffer,
		// and needs 12 readable bytes. A declared size below 8 yields (0, 0) without reading
		// further; a larger size is accepted, but only two ints are read.
		final int size = b.getInt();

		if (size < TOTAL_SIZE - Integer.SIZE / Byte.SIZE) {
			Log.w(TAG, "Handshake size is less than required");
			return new VersionHandshake(0, 0);
		}

		final int remoteVersion = b.getInt();
		final int remoteRequired = b.getInt();

		return new VersionHandshake(remoteVersion, remoteRequired);
	}
	
	public static VersionHandshake fromJson(JsonParser parser) {
		try {
			
			JsonToken token = parser.nextToken();
			// These asserts run only when assertions are enabled; otherwise tokens are taken
			// purely by position.
			assert token == JsonToken.START_ARRAY;
			
			
			parser.nextToken();
			final int remoteVersion = parser.getIntValue();

			parser.nextToken();
			final int remoteRequired = parser.getIntValue();
			
			
			token = parser.nextToken();
			assert token == JsonToken.END_ARRAY;

			return new VersionHandshake(remoteVersion, remoteRequired);
		
		} catch (Exception e) {
			Log.w(TAG, "Error parsing version json", e);
			return new VersionHandshake(0, 0);
		}

	}

	private static int versionToInt(int major, int minor, int build) {
		// build is not masked, so it leaves minor intact only while it stays below 65536.
		return major << 24 | minor << 16 | build;
	}

	private static int minorForPackedVersion(int version) {
		return version >> 16 & 0xFF;
	}

	private static int majorForPackedVersion(int version) {
		return version >> 24 & 0xFF;
	}

	public void write(SocketChannel socketChannel) throws IOException {
		ByteBuffer buf = toByteBuffer();
		socketChannel.write(buf);
	}
	
	public ByteBuffer toByteBuffer(){
		final ByteBuffer byteBuffer = ByteBuffer.allocate(TOTAL_SIZE);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(TOTAL_SIZE - Integer.SIZE / Byte.SIZE);
		byteBuffer.putInt(remoteVersion);
		byteBuffer.putInt(remoteRequired);
		// Flipped so the 12 bytes are ready to be written from position 0.
		byteBuffer.flip();
		
		return byteBuffer;
	}
	
	public void write(JsonGenerator generator) throws IOException {
		generator.writeStartArray();
		generator.writeNumber(remoteVersion);
		generator.writeNumber(remoteRequired);
		generator.writeEndArray();
	}

	private static boolean areVersionsCompatible(int v, int remoteRequired) {
		int vMajor = majorForPackedVersion(v);
		int vMinor = minorForPackedVersion(v);

		int rrMajor = majorForPackedVersion(remoteRequired);
		int rrMinor = minorForPackedVersion(remoteRequired);

		// Build numbers are ignored. For example, a remote at 0.8.5 against the local minimum
		// 0.9.0 has equal majors and minor 8 < 9, so it is incompatible.
		if (vMajor < rrMajor || (vMajor == rrMajor && vMinor < rrMinor)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * True when this handshake's version is below the other's minimum; RemoteConnection calls it
	 * in both directions.
	 */
	public boolean isTooOldFor(VersionHandshake other) {
		return !areVersionsCompatible(this.remoteVersion, other.remoteRequired);
	}

	@Override
	public String toString() {
		return "Handshake [remoteVersion=" + remoteVersion + ", remoteRequired=" + remoteRequired + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + remoteRequired;
		result = prime * result + remoteVersion;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof VersionHandshake)) {
			return false;
		}
		VersionHandshake other = (VersionHandshake) obj;
		if (remoteRequired != other.remoteRequired || remoteVersion != other.remoteVersion)
			return false;
		return true;
	}

}
