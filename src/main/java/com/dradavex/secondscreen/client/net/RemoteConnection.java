/*
 * Carries one stream socket to a remote device. A thread from a caller-supplied executor reads
 * bytes into a growable little-endian buffer and feeds them to the current PacketDecoder, which
 * starts as an InitialDecoder and can be replaced through setDecoder. Outgoing packets are encoded
 * on the caller's thread and written by a single-thread executor, so asynchronous writes leave in
 * the order they were queued. Decoded packets return through processPacket, which stamps them and
 * hands them to the WorkerDelegate. When reading stops, the connection is disposed and the
 * delegate is told which device left, if any packet named one.
 */
package com.dradavex.secondscreen.client.net;

import android.util.Log;

import com.dradavex.secondscreen.client.io.ByteBufferPool;
import com.dradavex.secondscreen.client.io.Packet;
import com.dradavex.secondscreen.client.io.Reliability;
import com.dradavex.secondscreen.client.net.codec.Connection;
import com.dradavex.secondscreen.client.net.codec.InitialDecoder;
import com.dradavex.secondscreen.client.net.codec.PacketDecoder;
import com.dradavex.secondscreen.client.net.codec.PacketEncoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class RemoteConnection implements Connection {
	private static final String TAG = "RemoteConnection";

	/**
	 * Upper bound (10 MiB) on a requested buffer size; ensureSize refuses to grow once capacity +
	 * 1 reaches it, and readData then disconnects.
	 */
	private static final int MAX_PACKET_SIZE = 1024 * 1024 * 10;
	private static final int MIN_BUFFER_SIZE = 1024;
	private final SocketChannel mChannel;
	private final ExecutorService mWriteExecutor;
	private final WorkerDelegate mDelegate;

	/**
	 * Volatile because dispose can run on another thread while readData polls it.
	 */
	private volatile boolean mClosed;
	/**
	 * Kept in write mode between reads; compact leaves any undecoded tail at the front for the
	 * next read.
	 */
	private ByteBuffer mBuffer;

	private PacketDecoder mDecoder;
	private String deviceId;
	/**
	 * Volatile so a value set on one thread is seen by addPacket on another; it stays null until
	 * setEncoder is called, and until then addPacket drops packets.
	 */
	private volatile PacketEncoder mEncoder;

	RemoteConnection(final SocketChannel socketChannel, final WorkerDelegate delegate) {
		this.mChannel = socketChannel;
		this.mDelegate = delegate;
		mBuffer = ByteBuffer.allocate(MIN_BUFFER_SIZE);
		mBuffer.order(ByteOrder.LITTLE_ENDIAN);
		mWriteExecutor = Executors.newSingleThreadExecutor();
		mDecoder = new InitialDecoder(this);
	}

	public void addPacket(Packet packet) {
		// Read once into a local so the null check and the encode use the same encoder even if
		// setEncoder runs concurrently.
		final PacketEncoder e = mEncoder;
		if (e == null) {
			Log.w(TAG, "sending packet with no encoder set");
			return;
		}

		ByteBuffer encodedData = e.encode(packet);

		// A null result from encode means nothing is sent.
		if (encodedData != null) {
			mWriteExecutor.execute(new SimpleWriteOperation(encodedData, mChannel));
		}
	}

	/**
	 * Start driving read operations for this connection
	 */
	void start(Executor readExecutor) {
		// readData holds this executor thread for the whole life of the connection.
		readExecutor.execute(new ReadWorker());
	}

	void readData() {
		while (!mClosed) {
			// Only a completely full buffer is grown: a full 1024-byte buffer requests 1025 and is
			// resized to 2048, keeping its bytes.
			if (!mBuffer.hasRemaining()) {
				if (!ensureSize(mBuffer.capacity() + 1)) {
					Log.e(TAG, "Cannot fit reads in buffer, disconnecting");
					disconnect();
					break;
				}
			}

			int read = -1;

			// An exception leaves read at -1, so a socket error or a close from dispose ends the
			// loop just like end-of-stream.
			try {
				read = mChannel.read(mBuffer);
			} catch (AsynchronousCloseException e) {
				// ignored
			} catch (IOException e) {
				Log.w(TAG, "Error reading from socket", e);
			}

			if (read < 0) {
				break;
			}

			mBuffer.flip();

			// The field is re-read on every call, so if a decoder installs a new one through
			// setDecoder, the remaining bytes go to the new decoder.
			while (mDecoder.decode(mBuffer)) {
				// eat the input
			}

			mBuffer.compact();
		}

		// dispose also runs when the loop ended through disconnect; the isOpen check keeps the
		// channel from being closed twice. The delegate is told only if processPacket recorded a
		// device id.
		dispose();
		if (deviceId != null) {
			mDelegate.disconnectDeviceWithID(deviceId);
		}
	}
	
	void dispose() {
		mClosed = true;

		// shutdownNow drops queued writes and interrupts the one in progress; closing the channel
		// then makes a read blocked in readData throw AsynchronousCloseException.
		mWriteExecutor.shutdownNow();

		try {
			if (mChannel.isOpen()) {
				Log.d(TAG, "Closing channel");
				mChannel.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Error closing channel", e);
		}
	}

	private void resizeBuffer(int newSize) {
		final ByteBuffer oldDataBuffer = mBuffer;
		mBuffer = ByteBuffer.allocate(newSize);
		// allocate always returns a big-endian buffer, so the order has to be set again.
		mBuffer.order(ByteOrder.LITTLE_ENDIAN);
		// The old buffer is in write mode, so flip exposes exactly the bytes it holds; the copy
		// leaves the new buffer positioned after them, ready for the next read.
		oldDataBuffer.flip();
		mBuffer.put(oldDataBuffer);
	}
	
	private int nextSize(int minDesired) {
		// Doubles from 1024 until it reaches minDesired: 1025 gives 2048, and 3000 gives 4096.
		int res = MIN_BUFFER_SIZE;
		while (res < minDesired) {
			res <<= 1;
		}
		
		return res;
	}
	
	private boolean ensureSize(int minSize) {
		if (minSize >= MAX_PACKET_SIZE) {
			return false;
		}
		
		if (mBuffer.capacity() < minSize) {
			resizeBuffer(nextSize(minSize));
		}
		
		return true;
	}

	private class ReadWorker implements Runnable {
		@Override
		public void run() {
			readData();
		}
	}

	private static class SimpleWriteOperation implements Runnable {
		private final ByteBuffer buffer;
		private final ByteChannel channel;

		private SimpleWriteOperation(ByteBuffer buffer, ByteChannel channel) {
			this.buffer = buffer;
			this.channel = channel;
		}

		@Override
		public void run() {
			try {
				int toWrite;
				// Loops because one write may send only part of the buffer. The buffer goes back
				// to ByteBufferPool only after it is fully written, so whoever queued it must not
				// touch it again.
				do {
					toWrite = channel.write(buffer);
				} while (toWrite >= 0 && buffer.remaining() > 0);
				ByteBufferPool.recycle(buffer);
			} catch (AsynchronousCloseException e) {
				// ignored, connection was closing
			} catch (IOException e) {
				Log.w(TAG, "Failed to send packet", e);
			}
		}
	}

	/**
	 * Writes on the calling thread without the write executor, so these bytes are not ordered
	 * against queued asynchronous writes, and data is not recycled.
	 */
	@Override
	public void sendSynchronous(ByteBuffer data) {

		try {
			int toWrite;
			do {
				toWrite = mChannel.write(data);
			} while (toWrite >= 0 && data.remaining() > 0);
		} catch (IOException e) {
			Log.w(TAG, "Failed to send packet", e);
		}

	}

	@Override
	public void sendAsync(ByteBuffer data) {
		mWriteExecutor.execute(new SimpleWriteOperation(data, mChannel));
	}

	@Override
	public void disconnect() {
		dispose();	
	}

	@Override
	public void setDecoder(PacketDecoder decoder) {
		this.mDecoder = decoder;	
	}

	@Override
	public boolean checkVersionHandshake(VersionHandshake handshake) {
		boolean failed = false;

		// At most one callback fires, and the local side being too old is checked first. The
		// method returns true only when each side meets the other's minimum.
		if (VersionHandshake.LOCAL_HANDSHAKE.isTooOldFor(handshake)) {
			failed = true;
			this.mDelegate.deviceWasTooOld();
		} else if (handshake.isTooOldFor(VersionHandshake.LOCAL_HANDSHAKE)) {
			failed = true;
			this.mDelegate.remoteWasTooOld();
		}

		return !failed;
	}

	@Override
	public void processPacket(Packet packet) {
		// Packets from this stream get the remote socket address and RELIABLE_ORDERED, which
		// SmartConnection.ackReceived relies on.
		packet.setSendingAddress(mChannel.socket().getRemoteSocketAddress());
		packet.setReliability(Reliability.RELIABLE_ORDERED);

		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, packet.toString());
		}

		// Only the first packet's device id is kept; readData uses it to report the disconnect.
		if (deviceId == null) {
			deviceId = packet.getDeviceId();
		}

		mDelegate.processPacket(packet);
	}

	@Override
	public void setEncoder(PacketEncoder e) {
		mEncoder = e;
	}
}
