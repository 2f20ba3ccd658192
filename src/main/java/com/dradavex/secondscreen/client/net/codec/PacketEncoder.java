/*
 * Implemented by StandardEncoder for the binary protocol and by WebsocketHandler for websocket
 * text frames.
 */
package com.dradavex.secondscreen.client.net.codec;

import com.dradavex.secondscreen.client.io.Packet;

import java.nio.ByteBuffer;

/**
 * The encoder is responsible for encoding the packet into a buffer ready to be sent.
 */
public interface PacketEncoder {
	public ByteBuffer encode(Packet packet);
}
