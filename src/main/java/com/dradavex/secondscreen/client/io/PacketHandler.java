/*
 * Callback that receives each decoded Packet for processing.
 */
package com.dradavex.secondscreen.client.io;

public interface PacketHandler {

    public void processPacket(Packet p);
}
