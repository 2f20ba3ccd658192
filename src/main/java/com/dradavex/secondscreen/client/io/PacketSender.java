/*
 * Each call sends one whole Packet and has no return value to report failure.
 */
package com.dradavex.secondscreen.client.io;

/**
 * Sends one outgoing Packet.
 */
public interface PacketSender {

    public void send(Packet packet);
}
