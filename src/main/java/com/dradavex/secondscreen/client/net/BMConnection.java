/*
 * Interface for a connection that consumes received packets and disconnects devices by ID.
 */
package com.dradavex.secondscreen.client.net;

import com.dradavex.secondscreen.client.io.Packet;

interface BMConnection {
	public void processPacket(Packet pkt);

	public void disconnectDeviceWithID(String deviceId);
}
