/*
 * Keeps a client session with a registry server that lists hosts and relays calls between devices.
 * A RegistryWorker on an executor thread owns the socket. It reads length-prefixed little-endian
 * frames and sends queued buffers. It posts each event as a Message to InternalHandler, so all
 * state below changes on that handler's thread. After connecting, the first frame is a version
 * handshake, which triggers register(). A successful onRegister then requests the host list and
 * marks the session connected. Registration timeout, rejection, connect failure and socket loss
 * all go through handleDisconnect, which retries after RECONNECT_DELAY unless close() was called.
 */
package com.dradavex.secondscreen.client.net;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dradavex.secondscreen.client.HostInfo;
import com.dradavex.secondscreen.client.HostListListener;
import com.dradavex.secondscreen.client.RegistryConnectionListener;
import com.dradavex.secondscreen.client.RpcMethod;
import com.dradavex.secondscreen.client.RpcTarget;
import com.dradavex.secondscreen.client.channel.MessageChannel;
import com.dradavex.secondscreen.client.device.Device;
import com.dradavex.secondscreen.client.io.BinaryReader;
import com.dradavex.secondscreen.client.io.BinaryWriter;
import com.dradavex.secondscreen.client.io.ByteBufferPool;
import com.dradavex.secondscreen.client.io.Packet;
import com.dradavex.secondscreen.client.io.PacketType;
import com.dradavex.secondscreen.client.model.Invoke;
import com.dradavex.secondscreen.client.model.PingMessage;
import com.dradavex.secondscreen.client.model.RegistryInfo;
import com.dradavex.secondscreen.client.model.TaggedArray;
import com.dradavex.secondscreen.client.util.ExecutorUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

public class RegistryConnection {
	/**
	 * Adds a failure callback, invoked by the connectionFailed RPC, to the host-list callbacks
	 * that every registry event triggers.
	 */
	public static interface ChangeListener extends HostListListener {
		public void handleHostConnectFailed(String deviceId);
	}

	/**
	 * Milliseconds the worker's blocking socket connect may take before it fails.
	 */
	private static final int CONNECT_TIMEOUT = 10000;

	/**
	 * Milliseconds between pings; each sendPing schedules the next one.
	 */
	private static final int PING_INTERVAL = 60000;

	/**
	 * Milliseconds from a completed connect to a successful onRegister; past this,
	 * onRegisterTimedOut drops the session.
	 */
	private static final int REGISTER_TIMEOUT_MS = 15000;

	private static final String TAG = "Registry";

	// Reconnect delay
	private static final int RECONNECT_DELAY = 1500;

	/**
	 * Message codes from here to REGISTER_TIMEOUT are the msg.what values InternalHandler
	 * dispatches, sent by the worker or scheduled on this handler.
	 */
	private static final int REGISTRY_CONNECTED = 1;

	private static final int CONNECT_FAILED = 2;

	private static final int CONNECTION_LOST = 3;

	private static final int GOT_PACKET = 4;

	private static final int GOT_VERSION = 5;

	private static final int RECONNECT = 6;

	private static final int SEND_PING = 7;

	private static final int REGISTER_TIMEOUT = 8;

	private final String mHostname;

	private final int mPort;

	private final MessageChannel mMessageChannel;

	private Device mLocalDevice;

	/**
	 * True only between a successful onRegister and the next disconnect or close; setConnected
	 * changes it and notifies listeners.
	 */
	private boolean mConnected = false;

	/**
	 * Set by close and cleared by connectInternal; while set, handleDisconnect schedules no
	 * reconnect.
	 */
	private volatile boolean mClosed;

	/**
	 * Worker of the current attempt, replaced on each connect and nulled on disconnect or close;
	 * sendPacket drops packets while it is null.
	 */
	private RegistryWorker mWorker;

	private final List<RegistryConnectionListener> mConnectionListeners = new ArrayList<RegistryConnectionListener>();

	private ChangeListener mDelegate;

	/**
	 * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that constructs this object, and every callback runs there.
	 */
	private final InternalHandler mHandler = new InternalHandler(this);
	
	/**
	 * Mutated only by RpcHandler callbacks and handleDisconnect; entries are matched by slot id.
	 */
	private final List<RegistryInfo> mHosts = new ArrayList<RegistryInfo>();
	
	/**
	 * Unmodifiable live view of mHosts, handed to callers and delegates so they see changes but
	 * cannot make them.
	 */
	private final List<HostInfo> mReadOnlyHosts;
	
	private WifiStatus mWifiStatus;

	private String appId;

	/**
	 * Holds the registry weakly, so delayed messages such as pings and reconnects do not keep it
	 * alive. close() clears the reference, which turns any still-queued message into a no-op, and
	 * connect() sets it again.
	 */
	private static class InternalHandler extends Handler {
		private WeakReference<RegistryConnection> ref;

		InternalHandler(RegistryConnection registry) {
			this.ref = new WeakReference<RegistryConnection>(registry);
		}

		void clear() {
			ref.clear();
		}

		void set(RegistryConnection registry) {
			this.ref = new WeakReference<RegistryConnection>(registry);
		}

		@Override
		public void handleMessage(Message msg) {
			// Null after clear() or after collection; the message is then dropped.
			RegistryConnection registry = ref.get();

			if (registry == null) {
				return;
			}

			switch (msg.what) {
			case REGISTRY_CONNECTED:
				registry.onConnectComplete();
				break;
			case CONNECT_FAILED:
				registry.onConnectFailed();
				break;
			case CONNECTION_LOST:
				registry.onConnectionLost();
				break;
			case GOT_PACKET:
				registry.onPacket((Packet) msg.obj);
				break;
			case GOT_VERSION:
				registry.onVersion();
				break;
			case RECONNECT:
				registry.connectInternal();
				break;
			case SEND_PING:
				registry.sendPing();
				break;
			case REGISTER_TIMEOUT:
				registry.onRegisterTimedOut();
				break;
			}
		}
	}

	/**
	 * Runs one connection attempt on an executor thread: a blocking connect, then a non-blocking
	 * selector loop that sends queued writes and parses frames until it is cancelled or the socket
	 * fails.
	 */
	private static class RegistryWorker implements Runnable {
		private static final String TAG = "Registry.Worker";

		private final String mHostname;

		private final int mPort;

		private final Handler mHandler;

		private SocketChannel mChannel;

		private volatile boolean mCancelled;

		/**
		 * Holds at most 20 buffers; add() in sendBuffer throws IllegalStateException once 20 are
		 * waiting.
		 */
		private final ArrayBlockingQueue<ByteBuffer> mPendingWrites;

		private Selector mSelector;

		private ByteBuffer mBuffer;

		/**
		 * False until the first complete frame, which is parsed as the version handshake instead
		 * of a Packet.
		 */
		private boolean mVersionChecked;

		public RegistryWorker(final String hostname, final int port,
				final Handler handler) {
			this.mHostname = hostname;
			this.mPort = port;
			this.mHandler = handler;
			this.mPendingWrites = new ArrayBlockingQueue<ByteBuffer>(20);
		}

		/**
		 * Called from the handler thread; wakeup makes a blocked select return so the loop drains
		 * the queue. Before the selector exists, the buffer waits until the first select returns.
		 */
		public void sendBuffer(ByteBuffer buffer) {
			this.mPendingWrites.add(buffer);

			if (mSelector != null) {
				mSelector.wakeup();
			}
		}

		@Override
		public void run() {
			Log.d(TAG, "Registry worker starting");
			final InetSocketAddress address;

			try {
				address = new InetSocketAddress(
						InetAddress.getByName(mHostname), mPort);
			} catch (UnknownHostException e) {
				Log.e(TAG, "Failed to resolve registry hostname " + mHostname,
						e);
				mHandler.sendEmptyMessage(CONNECT_FAILED);
				return;
			}

			try {
				mChannel = SocketChannel.open();
				// The connect uses blocking mode so the timeout applies; the channel switches to
				// non-blocking only afterwards, as the selector registration requires.
				mChannel.socket().connect(address, CONNECT_TIMEOUT);
				mChannel.configureBlocking(false); // Non-blocking
			} catch (IOException e) {
				Log.w(TAG, "Socket channel failed to connect", e);
				mChannel = null;
			} catch (AssertionError e) {
				Log.w(TAG, "Socket channel failed to connect", e);
				mChannel = null;
			}

			if (mChannel == null) {
				mHandler.sendEmptyMessage(CONNECT_FAILED);
				return;
			}

			// REGISTRY_CONNECTED is posted before the selector is set up; if that setup fails,
			// CONNECT_FAILED follows it.
			mHandler.sendMessage(mHandler.obtainMessage(REGISTRY_CONNECTED,
					mChannel));

			try {
				mSelector = Selector.open();
				mChannel.register(mSelector, SelectionKey.OP_READ);
			} catch (Exception e) {
				Log.w(TAG, "Socket channel failed to open", e);
				closeSocket();
				mHandler.sendEmptyMessage(CONNECT_FAILED);
				return;
			}

			mBuffer = ByteBuffer.allocate(1024);
			mBuffer.order(ByteOrder.LITTLE_ENDIAN);

			while (true) {
				if (this.mCancelled) {
					closeSocket();
					Log.i(TAG, "Registry worker exiting");
					return;
				}

				int selected = 0;

				try {
					// Blocks until the channel is readable or wakeup is called; a failure is
					// logged and treated as nothing selected.
					selected = this.mSelector.select();
				} catch (Exception e) {
					Log.w(TAG, "Registry selector.select failed: ", e);
				}

				// Queued writes are flushed after every wake-up, before reading; one failed write
				// ends the worker with CONNECTION_LOST.
				while (true) {
					ByteBuffer pending = mPendingWrites.poll();

					if (pending == null) {
						break;
					}

					if (!writeBuffer(pending)) {
						closeSocket();
						mHandler.sendEmptyMessage(CONNECTION_LOST);
						return;
					}
				}

				if (selected == 0) {
					continue;
				}

				// Only one channel is registered, so a selected key just means readable; the keys
				// are cleared so the next select can report it again.
				Iterator<SelectionKey> keys = mSelector.selectedKeys().iterator();
				while (keys.hasNext()) {
					keys.next();
					keys.remove();
				}

				// A full buffer holds an incomplete frame larger than its capacity, so it doubles,
				// for example from 1024 to 2048 bytes, keeping the bytes already read.
				if (!mBuffer.hasRemaining()) {
					resizeBuffer(mBuffer.capacity() * 2);
				}

				if (!readBytes()) {
					closeSocket();
					mHandler.sendEmptyMessage(CONNECTION_LOST);
					return;
				} else {
					// Switches to read mode, consumes every complete frame, then compact moves a
					// trailing partial frame to the front for the next read.
					mBuffer.flip();
					while (readPacket()) {
						// Continue iterating packets
					}

					mBuffer.compact();
				}
			}
		}

		/**
		 * Loops until the buffer is fully written or the worker is cancelled, then recycles it.
		 * The buffer is not recycled when the write throws.
		 */
		private boolean writeBuffer(ByteBuffer pending) {
			int sent = 0;
			try {
				do {
					sent = this.mChannel.write(pending);
				} while (!mCancelled && sent >= 0 && pending.remaining() > 0);

				ByteBufferPool.recycle(pending);

				return (sent >= 0);
			} catch (AsynchronousCloseException e) {
				return false;
			} catch (IOException e) {
				Log.w(TAG, "Failed to send packet", e);
				return false;
			}
		}

		/**
		 * Called from the handler thread. Closing the channel makes blocked I/O fail, and the flag
		 * makes the loop close the socket and exit at its next check.
		 */
		public void cancel() {
			mCancelled = true;
			if (mSelector != null) {
				mSelector.wakeup();
			}

			if (mChannel != null) {
				try {
					mChannel.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}

		/**
		 * Closes the selector before the channel; mChannel is non-null on every path that reaches
		 * here.
		 */
		private void closeSocket() {
			try {
				if (mSelector != null) {
					mSelector.close();
				}
				mChannel.close();
			} catch (Exception e) {
				Log.d(TAG, "Socket channel failed to close");
			}
		}

		/**
		 * Appends at mBuffer's write position; returns false only at end of stream or on an I/O
		 * error, and reading zero bytes counts as success.
		 */
		private boolean readBytes() {
			try {
				int read = mChannel.read(mBuffer);
				if (read < 0) {
					return false;
				}

				return true;
			} catch (IOException e) {
				return false;
			}
		}

		/**
		 * mBuffer must be in write mode: flipping it and copying leaves the new buffer in write
		 * mode right after the old bytes. The byte order is set again because a newly allocated
		 * buffer is big-endian.
		 */
		private void resizeBuffer(final int size) {
			final ByteBuffer oldDataBuffer = mBuffer;
			final ByteBuffer newDataBuffer = ByteBuffer.allocate(size);
			newDataBuffer.order(ByteOrder.LITTLE_ENDIAN);
			oldDataBuffer.flip();
			newDataBuffer.put(oldDataBuffer);
			mBuffer = newDataBuffer;
		}

		/**
		 * A frame is a 4-byte little-endian length followed by that many payload bytes. The length
		 * is peeked and the position restored, so the parser sees the whole frame. For example, a
		 * size of 10 needs 14 remaining bytes, and the position ends at start + 14.
		 */
		private boolean readPacket() {
			ByteBuffer buf = mBuffer;

			// Need at least the 4-byte size prefix
			if (buf.remaining() < 4) {
				return false;
			}

			final int start = buf.position();
			final int messageSize = buf.getInt();
			buf.position(start);
			// The upper bound keeps messageSize + 4 from overflowing. A negative size cancels the
			// worker, so the loop closes the socket at its next check.
			if (messageSize < 0 || messageSize > Integer.MAX_VALUE - 4) {
				Log.w(TAG, "Invalid message size: " + messageSize);
				mCancelled = true;
				mHandler.sendEmptyMessage(CONNECTION_LOST);
				return false;
			}

			if (buf.remaining() < (messageSize + 4)) {
				return false;
			}

			if (mVersionChecked) {
				try {
					final BinaryReader reader = new BinaryReader(buf);
					final Packet packet = reader.readPacket();
					mHandler.sendMessage(mHandler.obtainMessage(GOT_PACKET,
							packet));
				} catch (Exception e) {
					// A frame that fails to parse is dropped; the position reset below still skips
					// exactly its length.
					Log.d(TAG, "Packet parse failed");
				}
			} else {
				// The local handshake is written straight to the channel, bypassing the write
				// queue, because the reply must follow the server's version frame.
				final VersionHandshake version = VersionHandshake
						.fromBuffer(buf);
				mHandler.sendMessage(mHandler.obtainMessage(GOT_VERSION,
						version));
				mVersionChecked = true;

				try {
					VersionHandshake.LOCAL_HANDSHAKE.write(mChannel);
				} catch (IOException e) {
					Log.e(TAG, "error writing version", e);
				}
			}

			// Moves past the whole frame whatever the parser consumed, so a short or long read
			// cannot shift later frames.
			buf.position(start + messageSize + 4);

			return true;
		}
	}

	/**
	 * Receives the methods named by Invoke messages that MessageChannel dispatches, including the
	 * return methods given to call. They run on the handler thread via onPacket, and mDelegate
	 * must be set before any of them arrives.
	 */
	private class RpcHandler implements RpcTarget {
		@RpcMethod
		public void onList(final TaggedArray hostArray) {
			Log.d(TAG, "Retrieved host list");
			mHosts.clear();
			// Every value must be a RegistryInfo, or the cast throws.
			for (Object i : hostArray.values) {
				mHosts.add((RegistryInfo) i);
			}

			mDelegate.onHostListChanged(mReadOnlyHosts);
		}

		@RpcMethod
		public void onHostConnected(RegistryInfo host) {
			// Replaces any entry with the same slot id; the break right after remove keeps the
			// for-each loop from hitting a concurrent modification.
			for (RegistryInfo remoteHost : mHosts) {
				if (remoteHost.getSlotId() == host.getSlotId()) {
					mHosts.remove(remoteHost);
					break;
				}
			}

			mHosts.add(host);
			mDelegate.onHostListChanged(mReadOnlyHosts);
		}

		@RpcMethod
		public void onHostUpdate(RegistryInfo host) {
			// Copies only the player count into each stored entry with the same slot id; unknown
			// slots are ignored.
			for (RegistryInfo remoteHost : mHosts) {
				if (remoteHost.getSlotId() == host.getSlotId()) {
					remoteHost.setCurrentPlayers((short) host.getCurrentPlayers());
				}
			}

			mDelegate.onHostListChanged(mReadOnlyHosts);
		}

		@RpcMethod
		public void onHostDisconnected(RegistryInfo host) {
			for (RegistryInfo remoteHost : mHosts) {
				if (remoteHost.getSlotId() == host.getSlotId()) {
					mHosts.remove(remoteHost);
					break;
				}
			}

			mDelegate.onHostListChanged(mReadOnlyHosts);
		}

		@RpcMethod
		public void onRegister(boolean result) {
			if (result) {
				Log.d(TAG, "Registration succeeded");
				cancelRegisterTimeout();
				list();
				setConnected(true);
			} else {
				Log.d(TAG, "Registration failed");
				handleDisconnect();
			}
		}

		@RpcMethod
		public void connectionFailed(String deviceId) {
			Log.d(TAG, "Host connection failed from " + deviceId);

			mDelegate.handleHostConnectFailed(deviceId);
		}
	}

	/**
	 * setLocalDevice, setWifiStatus and setDelegate must all be called before connect, because the
	 * connect and packet paths use these fields without null checks.
	 */
	public RegistryConnection(String hostname, int port, String appId) {
		this.mHostname = hostname;
		this.mPort = port;
		this.appId = appId;
		this.mReadOnlyHosts = Collections.unmodifiableList(mHosts);
		this.mMessageChannel = new MessageChannel(new RpcHandler());
	}

	public void setLocalDevice(Device device) {
		mLocalDevice = device;
	}
	
	public void setWifiStatus(WifiStatus status) {
		mWifiStatus = status;
	}

	public List<HostInfo> getHosts() {
		return mReadOnlyHosts;
	}

	/**
	 * Adding a listener that is already registered has no effect.
	 */
	public void addConnectionListener(RegistryConnectionListener listener) {
		if (!mConnectionListeners.contains(listener)) {
			mConnectionListeners.add(listener);
		}
	}

	public void removeConnectionListener(RegistryConnectionListener listener) {
		mConnectionListeners.remove(listener);
	}

	/**
	 * Re-attaches the handler that close() cleared, so messages are delivered again.
	 */
	public void connect() {
		mHandler.set(this);
		connectInternal();
	}
	
	/**
	 * Also runs on RECONNECT. Without Wi-Fi it goes through handleDisconnect, which retries after
	 * RECONNECT_DELAY, so the connection polls until Wi-Fi is up or close() is called.
	 */
	private void connectInternal() {
		mClosed = false;
		cancelReconnect();
		
		if (!mWifiStatus.isWifiConnected()) {
			onConnectFailed();
			return;
		}

		Log.d(TAG, "Connecting to socket server: " + mHostname + " port: " + mPort);
		mWorker = new RegistryWorker(mHostname, mPort, mHandler);
		ExecutorUtils.execute(mWorker);
	}

	/**
	 * Listeners are notified only when the value actually changes.
	 */
	private void setConnected(boolean isConnected) {
		if (mConnected != isConnected) {
			mConnected = isConnected;

			for (RegistryConnectionListener listener : mConnectionListeners) {
				listener.onRegistryConnectionChanged(mConnected);
			}
		}
	}

	/**
	 * Reschedules itself, so pings repeat every PING_INTERVAL until cancelPing runs on disconnect
	 * or close.
	 */
	private void sendPing() {
		final Packet packet = new Packet();
		packet.setPacketType(PacketType.PING);
		packet.setMessage(new PingMessage(mLocalDevice.getAddress()));
		sendPacket(packet);
		schedulePing();
	}

	private void register() {
		Log.d(TAG, "Registering");
		call("registry.register", "onRegister", getInfoForDevice());
	}

	/**
	 * Wraps an RPC invocation in a packet on channel 3.
	 */
	private void call(final Invoke message) {
		Packet packet = new Packet();
		packet.setChannel(3);
		packet.setMessage(message);
		sendPacket(packet);
	}

	/**
	 * Stamps the local device identity on every outgoing packet. With no worker, the serialized
	 * packet is discarded.
	 */
	private void sendPacket(Packet pkt) {
		pkt.setDeviceId(mLocalDevice.getDeviceId());
		pkt.setDeviceName(mLocalDevice.getDeviceName());
		pkt.setDeviceType(mLocalDevice.getDeviceType());
		final BinaryWriter stream = new BinaryWriter();
		stream.writePacket(pkt);
		stream.close();

		if (mWorker != null) {
			mWorker.sendBuffer(stream.getBuffer());
		}
	}

	/**
	 * returnFunction names the RpcHandler method that receives the reply; relay passes an empty
	 * name.
	 */
	private void call(String function, String returnFunction,
			Object... arguments) {
		Invoke msg = new Invoke(function, arguments);
		msg.setReturnMethodName(returnFunction);
		call(msg);
	}

	private RegistryInfo getInfoForDevice() {
		RegistryInfo info = new RegistryInfo();
		info.setDevice(mLocalDevice);
		info.setDeviceAddress(mLocalDevice.getAddress());
		info.setAppId(appId);
		return info;
	}

	public void setDelegate(ChangeListener delegate) {
		this.mDelegate = delegate;
	}

	private void list() {
		Log.d(TAG, "Getting a list");
		call("registry.list", "onList");
	}

	public boolean isConnected() {
		return mConnected;
	}

	/**
	 * Asks the registry to deliver remoteInvoke to the device described by remoteDeviceInfo.
	 */
	private void relay(RegistryInfo remoteDeviceInfo, Invoke remoteInvoke) {
		Log.d(TAG, "Relaying " + remoteInvoke.getMethodName());
		call("registry.relay", "", remoteDeviceInfo, remoteInvoke);
	}

	/**
	 * host must be a RegistryInfo from the host list, or the cast throws.
	 */
	public void requestConnectionFrom(HostInfo host) {
		RegistryInfo remoteDeviceInfo = (RegistryInfo) host;
		Invoke remoteInvoke = new Invoke("deviceConnectRequested",
				new Object[] { getInfoForDevice() });
		relay(remoteDeviceInfo, remoteInvoke);
	}

	/**
	 * Clears the handler first so messages already queued do nothing. mConnected is reset
	 * directly, so listeners are not notified.
	 */
	public void close() {
		mHandler.clear();
		mClosed = true;
		mConnected = false;
		cancelRegisterTimeout();
		cancelReconnect();
		cancelPing();

		if (mWorker != null) {
			mWorker.cancel();
			mWorker = null;
		}
	}

	/**
	 * Only arms the ping and the registration deadline; registration itself waits for the version
	 * frame, via onVersion.
	 */
	private void onConnectComplete() {
		schedulePing();
		mHandler.sendEmptyMessageDelayed(REGISTER_TIMEOUT,
				REGISTER_TIMEOUT_MS);
		Log.d(TAG, "Connect complete");
	}

	private void onConnectFailed() {
		handleDisconnect();
	}

	private void onConnectionLost() {
		handleDisconnect();
	}

	/**
	 * Shared path for connect failure, socket loss, registration rejection and timeout. It stops
	 * the worker, empties the host list, cancels the timers and reports the empty list to the
	 * delegate.
	 */
	private void handleDisconnect() {
		Log.d(TAG, "Registry disconnected");

		setConnected(false);
		mHosts.clear();
		if (mWorker != null) {
			mWorker.cancel();
			mWorker = null;
		}
		cancelPing();
		cancelRegisterTimeout();
		if (!mClosed) {
			scheduleReconnect();
		}
		mDelegate.onHostListChanged(mReadOnlyHosts);
	}

	/**
	 * The hasMessages check keeps several disconnects from queuing more than one retry.
	 */
	private void scheduleReconnect() {
		if (!mHandler.hasMessages(RECONNECT)) {
			mHandler.sendEmptyMessageDelayed(RECONNECT, RECONNECT_DELAY);
		}
	}

	private void cancelReconnect() {
		mHandler.removeMessages(RECONNECT);
	}

	private void cancelRegisterTimeout() {
		mHandler.removeMessages(REGISTER_TIMEOUT);
	}

	private void schedulePing() {
		if (!mHandler.hasMessages(SEND_PING)) {
			mHandler.sendEmptyMessageDelayed(SEND_PING, PING_INTERVAL);
		}
	}

	private void cancelPing() {
		mHandler.removeMessages(SEND_PING);
	}

	/**
	 * Packets whose message is not an Invoke are ignored.
	 */
	private void onPacket(final Packet packet) {
		if (packet.getMessage() instanceof Invoke) {
			mMessageChannel.processPacket(packet);
		}
	}

	private void onRegisterTimedOut() {
		Log.d(TAG, "Registration timed out");
		handleDisconnect();
	}

	private void onVersion() {
		register();
	}

}
