/*
 * Sends packets as UDP datagrams from one socket on a background thread. addPacket serializes each
 * packet with BinaryWriter on the caller's thread and queues the bytes with their address, and run
 * takes items off the queue and sends them one at a time. close sets the flag, closes the socket
 * and queues POISON, so a run blocked in take wakes up and exits. Only the run thread uses the
 * shared DatagramPacket and the address cache.
 */
package com.dradavex.secondscreen.client.net;

import android.util.Log;

import com.dradavex.secondscreen.client.device.Address;
import com.dradavex.secondscreen.client.io.BinaryWriter;
import com.dradavex.secondscreen.client.io.ByteBufferPool;
import com.dradavex.secondscreen.client.io.Packet;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

class UnreliableWorker implements Runnable {
	private static final String TAG = "UnreliableWorker";
	/**
	 * Compared by reference in run; its null fields are never read.
	 */
	private static final AddressedBuffer POISON = new AddressedBuffer(null, null);

	private static class AddressedBuffer {
		final ByteBuffer buffer;
		final Address address;

		private AddressedBuffer(ByteBuffer buffer, Address address) {
			this.buffer = buffer;
			this.address = address;
		}
	}
	
	private final AtomicBoolean mClosed = new AtomicBoolean();	
	private final LinkedBlockingQueue<AddressedBuffer> writeQueue = new LinkedBlockingQueue<AddressedBuffer>();
	private final DatagramPacket mPacket = new DatagramPacket(new byte[]{}, 0);
	private final HashMap<String,InetAddress> mAddressCache = new HashMap<String,InetAddress>();
	private DatagramSocket mSocket;

	UnreliableWorker() {
		try {
			// Binds to any free local port; if this fails, mSocket stays null and doWritePacket
			// skips every send.
			mSocket = new DatagramSocket();
			mSocket.setReuseAddress(true);
			Log.i(TAG, "UDP Bound: " + mSocket.getLocalPort());
		} catch (Exception e) {
			Log.e(TAG, "UnreliableWorker failure", e);
		}
	}

	int getLocalPort() {
		return mSocket.getLocalPort();
	}
	
	void close() {
		mClosed.set(true);

		if (mSocket != null && !mSocket.isClosed()) {
			mSocket.close();
			mSocket = null;
			Log.d(TAG, "Unreliable socket closed");
		}
		
		// Pending packets are discarded and POISON becomes the only item, so the next take returns
		// it at once.
		writeQueue.clear();
		writeQueue.add(POISON);
	}

	public void addPacket(Address toAddress, Packet packet) {
		try {
			BinaryWriter binaryWriter = new BinaryWriter();
			binaryWriter.writeObject(packet);
			binaryWriter.close();

			AddressedBuffer buffer = new AddressedBuffer(binaryWriter.getBuffer(), toAddress);
			writeQueue.add(buffer);
		} catch(Exception e) {
			Log.e(TAG, "Error queueing unreliable message", e);
		}		
	}

	@Override
	public void run() {
		while (!mClosed.get()) {
			AddressedBuffer packet = null;
			
			try {
				packet = writeQueue.take();
			} catch (InterruptedException e) {
				Log.w(TAG, "interrupted polling write queue");
				// Loops back so that mClosed is checked before waiting again.
				continue;
			}			
			
			// mClosed is checked as well, so an item taken after close is not sent.
			if (packet == POISON || mClosed.get()) {
				break;
			}
			
			doWritePacket(packet);
		}
		
		Log.i(TAG, "Unreliable worker exiting");

	}

	
	private InetAddress lookupAddress(String hostname)  throws UnknownHostException {
		// Only successful lookups are cached, so an unknown host is looked up again for each
		// packet.
		InetAddress result = mAddressCache.get(hostname);
		if (result == null) {
			result = InetAddress.getByName(hostname);
			mAddressCache.put(hostname, result);
		}
		
		return result;
	}

	private void doWritePacket(AddressedBuffer addressedPacket) {
		final Address address = addressedPacket.address;
		final ByteBuffer buffer = addressedPacket.buffer;
		// close() may null the field from another thread while this one sends.
		final DatagramSocket socket = mSocket;
		if (socket == null) {
			return;
		}
		
		try {
			// Sends exactly the buffer's readable bytes from its backing array, which requires a
			// heap buffer.
			mPacket.setData(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
			mPacket.setAddress(lookupAddress(address.getHostname()));
			mPacket.setPort(address.getUnreliablePort());

			socket.send(mPacket);
			// The buffer returns to the pool only after a successful send; on failure it is not
			// recycled.
			ByteBufferPool.recycle(buffer);
		} catch (IOException ex) {
			Log.w(TAG, "Failed to send: " + addressedPacket, ex);
		}
	}
}
