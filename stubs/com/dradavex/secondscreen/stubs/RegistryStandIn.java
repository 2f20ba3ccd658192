package com.dradavex.secondscreen.stubs;

import com.dradavex.secondscreen.client.device.Device;
import com.dradavex.secondscreen.client.io.DeviceType;
import com.dradavex.secondscreen.client.io.Packet;
import com.dradavex.secondscreen.client.model.Invoke;
import com.dradavex.secondscreen.client.model.RegistryInfo;
import com.dradavex.secondscreen.client.model.TaggedArray;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the registry server, which is another program: a loopback TCP server on the
 * library's binary wire. Per connection it sends its version handshake and reads the client's,
 * then serves registry.register, registry.list, registry.relay and a host's registry.update, and
 * tells the other devices of an app when a host registers, changes its player count or goes
 * away. What it answers comes only from what was registered.
 */
public class RegistryStandIn {

	private static final int MESSAGE_CHANNEL = 3;

	private static final Device REGISTRY = new Device("registry", "registry", DeviceType.SERVER);

	private final ServerSocket mServer;

	private final List<Connection> mConnections = new ArrayList<Connection>();

	private final List<Packet> mReceived = Collections.synchronizedList(new ArrayList<Packet>());

	public RegistryStandIn() throws IOException {
		mServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		final Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				accept();
			}
		}, "RegistryStandIn");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return mServer.getLocalPort();
	}

	/**
	 * Every packet received so far, from every connection.
	 */
	public List<Packet> received() {
		synchronized (mReceived) {
			return new ArrayList<Packet>(mReceived);
		}
	}

	/**
	 * Closes every client connection, as a lost network would; the server goes on accepting.
	 */
	public void dropConnections() throws IOException {
		for (Connection connection : connections()) {
			connection.mSocket.close();
		}
	}

	public void close() throws IOException {
		mServer.close();
		dropConnections();
	}

	private void accept() {
		while (true) {
			final Connection connection;
			try {
				connection = new Connection(mServer.accept());
			} catch (IOException e) {
				return;
			}
			synchronized (mConnections) {
				mConnections.add(connection);
			}
			final Thread reader = new Thread(connection, "RegistryStandIn.Connection");
			reader.setDaemon(true);
			reader.start();
		}
	}

	private List<Connection> connections() {
		synchronized (mConnections) {
			return new ArrayList<Connection>(mConnections);
		}
	}

	private List<RegistryInfo> hosts(String appId) {
		final List<RegistryInfo> hosts = new ArrayList<RegistryInfo>();
		for (Connection connection : connections()) {
			final RegistryInfo info = connection.mInfo;
			if (info != null && info.getSlotId() > 0 && appId.equals(info.getAppId())) {
				hosts.add(info);
			}
		}
		return hosts;
	}

	private void tellOthers(Connection from, String method, RegistryInfo host) {
		for (Connection connection : connections()) {
			final RegistryInfo info = connection.mInfo;
			if (connection != from && info != null && host.getAppId().equals(info.getAppId())) {
				connection.send(new Invoke(method, new Object[] { host }));
			}
		}
	}

	private Connection find(String deviceId) {
		for (Connection connection : connections()) {
			if (connection.mInfo != null && deviceId.equals(connection.mInfo.getId())) {
				return connection;
			}
		}
		return null;
	}

	private class Connection implements Runnable {
		private final Socket mSocket;
		private final OutputStream mOut;
		private volatile RegistryInfo mInfo;

		Connection(Socket socket) throws IOException {
			mSocket = socket;
			mOut = socket.getOutputStream();
		}

		@Override
		public void run() {
			try {
				final DataInputStream in = new DataInputStream(mSocket.getInputStream());
				mOut.write(StandIns.handshake(StandIns.version(1, 9), StandIns.version(0, 9)));
				in.readFully(new byte[12]);
				while (true) {
					final Packet packet = StandIns.readPacket(in);
					mReceived.add(packet);
					if (packet.getMessage() instanceof Invoke) {
						handle((Invoke) packet.getMessage());
					}
				}
			} catch (IOException e) {
				// closed
			} finally {
				synchronized (mConnections) {
					mConnections.remove(this);
				}
				if (mInfo != null && mInfo.getSlotId() > 0) {
					tellOthers(this, "onHostDisconnected", mInfo);
				}
			}
		}

		private void handle(Invoke invoke) {
			final Object[] args = StandIns.args(invoke);
			final String reply = StandIns.returnMethod(invoke);
			final String method = invoke.getMethodName();
			if ("registry.register".equals(method)) {
				mInfo = (RegistryInfo) args[0];
				send(new Invoke(reply, new Object[] { Boolean.TRUE }));
				if (mInfo.getSlotId() > 0) {
					tellOthers(this, "onHostConnected", mInfo);
				}
			} else if ("registry.list".equals(method)) {
				final TaggedArray list = new TaggedArray();
				list.values = hosts(mInfo.getAppId()).toArray();
				send(new Invoke(reply, new Object[] { list }));
			} else if ("registry.relay".equals(method)) {
				final String targetId = ((RegistryInfo) args[0]).getId();
				final Connection target = find(targetId);
				if (target != null) {
					target.send((Invoke) args[1]);
				} else {
					send(new Invoke("connectionFailed", new Object[] { targetId }));
				}
			} else if ("registry.update".equals(method)) {
				mInfo = (RegistryInfo) args[0];
				tellOthers(this, "onHostUpdate", mInfo);
			}
		}

		private void send(Invoke invoke) {
			try {
				synchronized (mOut) {
					mOut.write(StandIns.bytes(StandIns.packet(REGISTRY, MESSAGE_CHANNEL, invoke)));
				}
			} catch (IOException e) {
				// the connection is going away; its reader ends it
			}
		}
	}
}
