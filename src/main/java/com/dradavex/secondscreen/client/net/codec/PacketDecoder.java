/*
 * There is one implementation per protocol stage, and the active decoder may replace itself
 * through Connection.setDecoder when the stage changes.
 */
package com.dradavex.secondscreen.client.net.codec;

import java.nio.ByteBuffer;

public interface PacketDecoder {

	/**
	 * Decode a packet from the buffer if there are enough bytes for a full packet.
	 * @param buffer - Received byte data
	 * @return boolean - True if enough bytes were available to process the packet 
	 */
	public boolean decode(ByteBuffer buffer);
}
