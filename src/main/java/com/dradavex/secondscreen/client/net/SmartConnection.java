/*
 * Keeps the known remote devices keyed by device id and routes traffic between them and
 * StandardSocket. Incoming packets are dispatched by type: an ACK registers or updates a device
 * and notifies the DeviceListener, a PING is echoed back to a known sender, and DATA goes to the
 * PacketHandler. Outgoing packets from TargetedSender are stamped with the local device's identity
 * before StandardSocket sends them. Once close sets mClosed, sends are dropped and incoming
 * packets and disconnects are ignored.
 */
package com.dradavex.secondscreen.client.net;

import android.util.Log;

import com.dradavex.secondscreen.client.device.Address;
import com.dradavex.secondscreen.client.device.Device;
import com.dradavex.secondscreen.client.device.DeviceListener;
import com.dradavex.secondscreen.client.io.Packet;
import com.dradavex.secondscreen.client.io.PacketHandler;
import com.dradavex.secondscreen.client.io.PacketSender;
import com.dradavex.secondscreen.client.io.PacketType;
import com.dradavex.secondscreen.client.io.Reliability;
import com.dradavex.secondscreen.client.model.AckMessage;

import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentHashMap;

public class SmartConnection implements BMConnection {
	
	private final static String TAG = "SmartConnection";
	private final ConcurrentHashMap<String, Device> mDeviceStore = new ConcurrentHashMap<String, Device>();
	
	private final DeviceListener mDeviceListener;
	private final Device mLocalDevice;
	
	private PacketHandler mPacketHandler;
	private final StandardSocket mSocket;
	private boolean mClosed;

	public SmartConnection(DeviceListener listener, Device localDevice, VersionFailureHandler handler) {
		this.mDeviceListener = listener;
		this.mLocalDevice = localDevice;
		this.mSocket = new StandardSocket(this, handler);
	}
	
	public void start() {
		mClosed = false;
		// The workers exist only after mSocket.start(), so their ports are read afterwards and
		// copied into the local device's address.
		mSocket.start();
		
		Address addr = mLocalDevice.getAddress();
		addr.setReliablePort(mSocket.getReliablePort());
		addr.setUnreliablePort(mSocket.getUnreliablePort());
	}
	
	public void setPacketHandler(PacketHandler packetHandler) {
		this.mPacketHandler = packetHandler;
	}
		
	public void close() {
		// Set before the socket closes so that packets or disconnect callbacks still arriving are
		// ignored.
		mClosed = true;
		mSocket.close();
	}	

	public void disconnectDevice(Device disconnectingDevice) {
		if (mClosed) {
			return;
		}

		Log.d(TAG, String.format("Disconnecting a device %s", disconnectingDevice.getDeviceType()));
		
		// Each call notifies the listener, removes the id and closes the reliable connection to
		// the device's address, even if the device was already removed.
		mDeviceListener.onDeviceDisconnected(disconnectingDevice);
		mDeviceStore.remove(disconnectingDevice.getDeviceId());
		mSocket.disconnectFromAddress(disconnectingDevice.getAddress());
	}

	public PacketSender createSender(Device target) {
		return new TargetedSender(this, target);
	}

	@Override
	public void disconnectDeviceWithID(String deviceId) {
		if (mClosed) {
			return;
		}

		// Unknown ids, such as one already removed, are ignored.
		Device disconnectedDevice = mDeviceStore.get(deviceId);
		if (disconnectedDevice != null) {
			disconnectDevice(disconnectedDevice);
		}
	}

	void send(Packet packet, Device target) {
		if (!mClosed) {
			// Overwrites the identity fields on every outgoing packet, echoed pings included, so
			// the receiver sees the local device as the sender.
			packet.setDeviceId(mLocalDevice.getDeviceId());
			packet.setDeviceName(mLocalDevice.getDeviceName());
			packet.setDeviceType(mLocalDevice.getDeviceType());
			
			mSocket.sendData(packet, target.getAddress());
		} else {
			Log.d(TAG, String.format("Not sent due to flags %s", packet));
		}
	}
	
	@Override
	public void processPacket(Packet packet) {
		if (mClosed) {
			return;
		}

		switch(packet.getPacketType()) {
		case DATA:
			dataReceived(packet);
			break;
		case PING:
			pingReceived(packet);
			break;
		case ACK:
			ackReceived(packet);
			break;
		default:
			break;
		}		
	}

	private void dataReceived(Packet packet) {
		if (mPacketHandler != null) {
			mPacketHandler.processPacket(packet);
		}
	}
	
	private void pingReceived(Packet packet){
		// The received packet itself becomes the reply; pings from ids not in mDeviceStore get no
		// echo.
		packet.setPacketType(PacketType.ECHO);
		
		Device target = mDeviceStore.get(packet.getDeviceId());
		if (target != null) { 
			send(packet, target);
		}	    	
	}

	private void ackReceived(Packet packet){
		AckMessage ack = (AckMessage) packet.getMessage();

		Address address = ack.getAddress();
		InetSocketAddress sendingAddress = (InetSocketAddress) packet.getSendingAddress();
		// The host the packet actually came from replaces the hostname carried in the ACK;
		// getHostName may perform a reverse lookup.
		address.setHostname(sendingAddress.getHostName());
		
		// Only packets from a stream connection, which RemoteConnection marks RELIABLE_ORDERED,
		// have a source port that is the peer's reliable port.
		if (packet.getReliability() == Reliability.RELIABLE_ORDERED) {
			address.setReliablePort(sendingAddress.getPort());
		}
		
		Device ackDevice = new Device(packet.getDeviceName(), packet.getDeviceId(), packet.getDeviceType());		
		// putIfAbsent makes registration atomic: only the first ACK for an id creates a device and
		// fires onDeviceConnected, and later ACKs just update its address.
		Device previousDevice = mDeviceStore.putIfAbsent(packet.getDeviceId(), ackDevice);

		if (previousDevice == null) {
			
			// An empty name in the packet falls back to the name of the device carried inside the
			// ACK message.
			if ("".equals(ackDevice.getDeviceName())) {	
				ackDevice.setDeviceName(ack.getDevice().getDeviceName());	
			}
			
			ackDevice.setAddress(address);
			
			Log.v(TAG, String.format("Created a new available device from ACK (%s %s %s %s)", ackDevice.getAddress(), 
					ackDevice.getDeviceType(), ackDevice.getDeviceId(), ackDevice.getDeviceName()));
			mDeviceListener.onDeviceConnected(ackDevice);
		} else {
			previousDevice.setAddress(address);
		} 
	}
}
