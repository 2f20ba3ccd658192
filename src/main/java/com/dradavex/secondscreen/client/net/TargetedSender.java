/*
 * Binds one target Device to a SmartConnection, so each send goes through SmartConnection.send
 * with that device and is stamped with the local identity there.
 */
package com.dradavex.secondscreen.client.net;

import com.dradavex.secondscreen.client.device.Device;
import com.dradavex.secondscreen.client.io.Packet;
import com.dradavex.secondscreen.client.io.PacketSender;

class TargetedSender implements PacketSender {
	private final SmartConnection mConnection;
	private final Device mDevice;

	TargetedSender(SmartConnection connection, Device device) {
		this.mConnection = connection;
		this.mDevice = device;
	}

	@Override
	public void send(Packet packet) {
		mConnection.send(packet, mDevice);
	}
}
