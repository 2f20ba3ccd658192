/*
 * Decodes length-prefixed binary packets after the version handshake. The 4-byte size counts only
 * the body, so each packet occupies size plus 4 bytes.
 */
package com.dradavex.secondscreen.client.net.codec;

import android.util.Log;

import com.dradavex.secondscreen.client.io.BinaryReader;
import com.dradavex.secondscreen.client.io.Packet;

import java.nio.ByteBuffer;

class StandardDecoder implements PacketDecoder {
	private static final String TAG = "StandardDecoder";
	private final Connection connection;
	

	public StandardDecoder(Connection connection) {
		this.connection = connection;
	}

	@Override
	public boolean decode(ByteBuffer buffer) {
		if(buffer.remaining() < 4) return false;
		final int packetStart = buffer.position();
		final int packetSize = buffer.getInt();
		// Rewinds so the BinaryReader starts at the prefix, not after it.
		buffer.position(packetStart);
		
		// The length is unsigned, so a packet past the int range waits like any other large one.
		if(buffer.remaining() < (packetSize & 0xFFFFFFFFL) + 4) return false;
		
		try {
			BinaryReader reader = new BinaryReader(buffer);
			Packet packet = reader.readPacket();
			
			connection.processPacket(packet);
		} catch(Exception e) {
			Log.w(TAG, "Packet parse failed", e);
		}
		// Skips the whole packet whether or not parsing succeeded, so a bad packet is logged and
		// dropped. For example, size 12 at position 0 moves the position to 16.
		buffer.position(packetStart+packetSize+4);
		return true;
	}
}
