/*
 * Decoders and encoders call back through Connection to send bytes, close the link, report packets
 * and version handshakes, and install the decoder and encoder for the next protocol stage.
 */
package com.dradavex.secondscreen.client.net.codec;

import com.dradavex.secondscreen.client.io.Packet;
import com.dradavex.secondscreen.client.net.VersionHandshake;

import java.nio.ByteBuffer;

public interface Connection {
	public void sendAsync(ByteBuffer bytes);
	public void sendSynchronous(ByteBuffer bytes);
	public void disconnect();
	public void setDecoder(PacketDecoder decoder);
	public void setEncoder(PacketEncoder encoder);
	public void processPacket(Packet packet);
	public boolean checkVersionHandshake(VersionHandshake handshake);
}
