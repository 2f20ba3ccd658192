/*
 * Accepts incoming TCP connections on a system-chosen port and wraps each one in a
 * RemoteConnection, whose reads run on a cached thread pool. Connections are indexed by remote
 * host and port, so addPacket and disconnectFromAddress can route to them. run() loops on blocking
 * accepts until close() sets the flag and closes the server channel. The failed accept then ends
 * the loop, and every tracked connection is disposed.
 */
package com.dradavex.secondscreen.client.net;

import android.util.Log;

import com.dradavex.secondscreen.client.device.Address;
import com.dradavex.secondscreen.client.io.Packet;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

class ReliableWorker implements Runnable {
	private final static String TAG = "ReliableWorker";

	/**
	 * Values are weak references, so this map does not keep connections alive; a collected
	 * connection silently drops the packets addressed to it.
	 */
	private final ConcurrentHashMap<Address, WeakReference<RemoteConnection>> mConnections = new ConcurrentHashMap<Address, WeakReference<RemoteConnection>>();

	private ServerSocketChannel mChannel;

	private final AtomicBoolean mClosed = new AtomicBoolean(false);
	
	private final ExecutorService mReadExecutor;
	
	private final WorkerDelegate mDelegate;

	ReliableWorker(final WorkerDelegate delegate) {
		mDelegate = delegate;
		mReadExecutor = Executors.newCachedThreadPool();
		
		try {
			mChannel = ServerSocketChannel.open();
			ServerSocket socket = mChannel.socket();
			socket.setReuseAddress(true);
			// Port 0 lets the system pick a free port; getLocalPort reports which one.
			socket.bind(new InetSocketAddress(0));
			Log.i(TAG, "TCP Bound: " + socket.getLocalPort());
		} catch (Exception e) {
			Log.e(TAG, "ReliableWorker failure", e);
		}
	}

	int getLocalPort() {
		return mChannel.socket().getLocalPort();
	}

	/**
	 * Closing the server channel makes a blocked accept throw a ClosedChannelException, which lets
	 * run() leave its loop.
	 */
	void close() {
		mClosed.set(true);
		mReadExecutor.shutdownNow();
		if (mChannel != null && mChannel.isOpen()) {
			try {
				mChannel.close();
				mChannel = null;
				Log.d(TAG, "Reliable socket closed");
			} catch (IOException e) {
				Log.e(TAG, "Error closing reliable socket", e);
			}
		}
	}

	public void disconnectFromAddress(final Address address) {
		WeakReference<RemoteConnection> taggedConnection = mConnections
				.get(address);

		if (taggedConnection != null) {
			RemoteConnection conn = taggedConnection.get();
			if (conn != null) {
				conn.dispose();
			}

			taggedConnection.clear();
		}

		// The two-argument remove deletes only the reference read above, so a newer connection
		// stored for the same address in the meantime is kept.
		mConnections.remove(address, taggedConnection);
	}

	public void addPacket(Address address, Packet packet) {
		WeakReference<RemoteConnection> taggedConnection = mConnections
				.get(address);

		if (taggedConnection != null) {
			RemoteConnection conn = taggedConnection.get();
			if (conn != null) {
				conn.addPacket(packet);
			}
		}
	}

	@Override
	public void run() {
		while (!mClosed.get()) {
			doAccept();
		}

		dispose();

		Log.i(TAG, "Reliable worker exiting");
	}

	private void doAccept() {
		try {
			SocketChannel channel = mChannel.accept();
			channel.socket().setTcpNoDelay(true);

			Log.d(TAG, "Reliable socket accepted");

			RemoteConnection remoteConnection = new RemoteConnection(channel, mDelegate);
			InetSocketAddress socketAddress = (InetSocketAddress) channel
					.socket().getRemoteSocketAddress();
			// Keys use the peer host name, 0 and the peer port; callers must build their Address
			// the same way for lookups to match.
			mConnections.put(new Address(socketAddress.getHostName(), 0,
					socketAddress.getPort()),
					new WeakReference<RemoteConnection>(remoteConnection));
			// Reading starts only after the connection is in the map, so routing can already find
			// it when its first packet arrives.
			remoteConnection.start(mReadExecutor);
		} catch (ClosedChannelException e) {
			// Server socket was closed
			return;
		} catch (IOException e) {
			Log.w(TAG, "Reliable socket accept failed: ", e);
		}
	}

	private void dispose() {
		for (WeakReference<RemoteConnection> weakConnection : mConnections
				.values()) {
			RemoteConnection connection = weakConnection.get();
			if (connection != null) {
				connection.dispose();
			}
		}

		mConnections.clear();
	}
}
