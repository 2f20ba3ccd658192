/*
 * Serialises a packet with BinaryWriter for the binary protocol, which VersionDecoder installs
 * together with StandardDecoder once the version check passes.
 */
package com.dradavex.secondscreen.client.net.codec;

import com.dradavex.secondscreen.client.io.BinaryWriter;
import com.dradavex.secondscreen.client.io.Packet;

import java.nio.ByteBuffer;

class StandardEncoder implements PacketEncoder {

	@Override
	public ByteBuffer encode(Packet packet) {
		BinaryWriter stream = new BinaryWriter();
		stream.writePacket(packet);
		stream.close();
		return stream.getBuffer();
	}

}
