package com.dradavex.secondscreen.stubs;

import com.dradavex.secondscreen.client.channel.ChannelType;
import com.dradavex.secondscreen.client.device.Address;
import com.dradavex.secondscreen.client.device.Device;
import com.dradavex.secondscreen.client.io.BinaryReader;
import com.dradavex.secondscreen.client.io.DeviceType;
import com.dradavex.secondscreen.client.io.Externalisable;
import com.dradavex.secondscreen.client.io.JsonReader;
import com.dradavex.secondscreen.client.io.JsonWriter;
import com.dradavex.secondscreen.client.io.Packet;
import com.dradavex.secondscreen.client.io.PacketType;
import com.dradavex.secondscreen.client.io.Reliability;
import com.dradavex.secondscreen.client.model.Invoke;
import com.dradavex.secondscreen.client.model.PingMessage;
import com.dradavex.secondscreen.client.model.RegistryInfo;
import com.dradavex.secondscreen.client.net.VersionHandshake;
import com.dradavex.secondscreen.client.util.floatconversion.FloatJsonFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the game host, which is another program (a game engine's plug-in). It registers
 * with the registry as a host and, on a relayed deviceConnectRequested, connects to the phone's
 * TCP port; or it connects to a given address. Binary mode: its version handshake, then an ACK
 * carrying its device and an address with its own UDP port. WebSocket mode: the HTTP upgrade,
 * then masked JSON text frames. Everything it receives, over TCP and UDP, is decoded with the
 * library's own readers and kept for the caller. It answers RequestXML with the scheme it was
 * given, as testXML chunks.
 */
public class GameHostStandIn {

	private static final FloatJsonFactory JSON = new FloatJsonFactory();

	private final Device mDevice;

	private final int mSlot;

	private final DatagramSocket mUdp;

	private final List<Packet> mReceived = Collections.synchronizedList(new ArrayList<Packet>());

	private int mVersion = StandIns.version(1, 9);

	private int mRequired = StandIns.version(0, 9);

	private boolean mWebSocket;

	private byte[] mScheme;

	private int mChunkSize;

	private String mAppId;

	private Socket mRegistry;

	private Socket mSocket;

	private volatile boolean mConnected;

	public GameHostStandIn(String name, int slot) throws IOException {
		mDevice = new Device(name, UUID.randomUUID().toString(), DeviceType.UNITY);
		mSlot = slot;
		mUdp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		start("GameHostStandIn.udp", new Reading() {
			@Override
			public void read() throws IOException {
				final DatagramPacket datagram = new DatagramPacket(new byte[65536], 65536);
				while (true) {
					mUdp.receive(datagram);
					final ByteBuffer data = ByteBuffer.wrap(datagram.getData(), 0, datagram.getLength());
					mReceived.add((Packet) new BinaryReader(data).readObject());
				}
			}
		});
	}

	public String getId() {
		return mDevice.getDeviceId();
	}

	/**
	 * The version and required version that the next connection hands the phone.
	 */
	public void setVersion(int version, int required) {
		mVersion = version;
		mRequired = required;
	}

	public void setWebSocket(boolean webSocket) {
		mWebSocket = webSocket;
	}

	/**
	 * The scheme sent for each RequestXML, as testXML chunks of the given size.
	 */
	public void setScheme(byte[] scheme, int chunkSize) {
		mScheme = scheme;
		mChunkSize = chunkSize;
	}

	/**
	 * Registers with the registry as a host of the app, then waits there for connect requests.
	 */
	public void register(String host, int port, String appId) throws IOException {
		mAppId = appId;
		mRegistry = new Socket(host, port);
		final DataInputStream in = new DataInputStream(mRegistry.getInputStream());
		in.readFully(new byte[12]);
		mRegistry.getOutputStream().write(StandIns.handshake(mVersion, mRequired));
		sendRegistration("registry.register", 0);
		start("GameHostStandIn.registry", new Reading() {
			@Override
			public void read() throws IOException {
				while (true) {
					final Packet packet = StandIns.readPacket(in);
					mReceived.add(packet);
					final Invoke invoke = (Invoke) packet.getMessage();
					if ("deviceConnectRequested".equals(invoke.getMethodName())) {
						final Address phone =
								StandIns.address((RegistryInfo) StandIns.args(invoke)[0]);
						connect(phone.getHostname(), phone.getReliablePort());
					}
				}
			}
		});
	}

	/**
	 * Tells the registry of a new player count.
	 */
	public void updatePlayers(int players) throws IOException {
		sendRegistration("registry.update", players);
	}

	public void leaveRegistry() throws IOException {
		mRegistry.close();
	}

	private void sendRegistration(String method, int players) throws IOException {
		final Address address = new Address("127.0.0.1", mUdp.getLocalPort(), 0);
		final Invoke invoke = new Invoke(method, new Object[] {
				new StandIns.HostRegistration(mDevice, address, mAppId, mSlot, players) });
		invoke.setReturnMethodName("onRegister");
		synchronized (mRegistry) {
			mRegistry.getOutputStream().write(StandIns.bytes(StandIns.packet(mDevice, 3, invoke)));
		}
	}

	/**
	 * Connects to the phone's TCP port, hands over the version handshake and the ACK, and reads
	 * what the phone sends from then on.
	 */
	public void connect(String host, int port) throws IOException {
		mSocket = new Socket(host, port);
		final DataInputStream in = new DataInputStream(mSocket.getInputStream());
		if (mWebSocket) {
			final String key = java.util.Base64.getEncoder().encodeToString(new byte[16]);
			write(("GET / HTTP/1.1\r\nHost: " + host + "\r\nUpgrade: websocket\r\n"
					+ "Connection: Upgrade\r\nSec-WebSocket-Key: " + key
					+ "\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes());
			while (!readLine(in).isEmpty()) {
				// the upgrade's status and headers
			}
			write(frame(("[" + mVersion + "," + mRequired + "]").getBytes()));
			VersionHandshake.fromJson(JSON.createParser(readFrame(in)));
		} else {
			write(StandIns.handshake(mVersion, mRequired));
			in.readFully(new byte[VersionHandshake.TOTAL_SIZE]);
		}
		mConnected = true;
		final Packet ack = StandIns.packet(mDevice, 0,
				new StandIns.Ack(mDevice, new Address("127.0.0.1", mUdp.getLocalPort(), 0)));
		ack.setPacketType(PacketType.ACK);
		send(ack);
		start("GameHostStandIn.tcp", new Reading() {
			@Override
			public void read() throws IOException {
				try {
					while (true) {
						final Packet packet = mWebSocket
								? (Packet) new JsonReader(JSON.createParser(readFrame(in))).readObject()
								: StandIns.readPacket(in);
						packet.setReliability(Reliability.RELIABLE_ORDERED);
						mReceived.add(packet);
						if (mScheme != null && packet.getMessage() instanceof Invoke
								&& "RequestXML".equals(((Invoke) packet.getMessage()).getMethodName())) {
							sendChunks("testXML", mScheme, mChunkSize);
						}
					}
				} finally {
					mConnected = false;
				}
			}
		});
	}

	/**
	 * Whether the phone's TCP connection is open.
	 */
	public boolean isConnected() {
		return mConnected;
	}

	public void send(ChannelType channel, String method, Object... params) throws IOException {
		send(StandIns.packet(mDevice, channel.ordinal(), new Invoke(method, params)));
	}

	/**
	 * Sends data as chunks of a set, in order.
	 */
	public void sendChunks(String setId, byte[] data, int chunkSize) throws IOException {
		for (int start = 0; start < data.length; start += chunkSize) {
			final int end = Math.min(data.length, start + chunkSize);
			sendChunk(setId, start, data.length, Arrays.copyOfRange(data, start, end));
		}
	}

	/**
	 * Sends one chunk as given, whether or not it fits its set.
	 */
	public void sendChunk(String setId, int start, int total, byte[] bytes) throws IOException {
		send(StandIns.packet(mDevice, ChannelType.BYTES.ordinal(),
				new StandIns.Chunk(setId, start, total, bytes)));
	}

	public void ping() throws IOException {
		final Packet ping = StandIns.packet(mDevice, 0,
				new PingMessage(new Address("127.0.0.1", mUdp.getLocalPort(), 0)));
		ping.setPacketType(PacketType.PING);
		send(ping);
	}

	/**
	 * Every packet received so far; those that came over TCP are marked RELIABLE_ORDERED.
	 */
	public List<Packet> received() {
		synchronized (mReceived) {
			return new ArrayList<Packet>(mReceived);
		}
	}

	/**
	 * The parameters of each invoke received with this method name, in arrival order.
	 */
	public List<Object[]> calls(String method) {
		final List<Object[]> calls = new ArrayList<Object[]>();
		for (Packet packet : received()) {
			final Externalisable message = packet.getMessage();
			if (message instanceof Invoke && method.equals(((Invoke) message).getMethodName())) {
				calls.add(StandIns.args((Invoke) message));
			}
		}
		return calls;
	}

	/**
	 * The messages of this type received so far, in arrival order.
	 */
	public <T> List<T> messages(Class<T> type) {
		final List<T> messages = new ArrayList<T>();
		for (Packet packet : received()) {
			if (type.isInstance(packet.getMessage())) {
				messages.add(type.cast(packet.getMessage()));
			}
		}
		return messages;
	}

	/**
	 * Closes the phone's connection; the host goes away.
	 */
	public void close() throws IOException {
		if (mSocket != null) {
			mSocket.close();
		}
	}

	private void send(Packet packet) throws IOException {
		if (!mWebSocket) {
			write(StandIns.bytes(packet));
			return;
		}
		final ByteArrayOutputStream json = new ByteArrayOutputStream();
		final JsonWriter writer = new JsonWriter(json, JSON);
		writer.writeObject(packet);
		writer.close();
		write(frame(json.toByteArray()));
	}

	private void write(byte[] data) throws IOException {
		final OutputStream out = mSocket.getOutputStream();
		synchronized (out) {
			out.write(data);
		}
	}

	/**
	 * A final, masked WebSocket text frame, as a client sends.
	 */
	private static byte[] frame(byte[] payload) {
		final ByteBuffer frame = ByteBuffer.allocate(payload.length + 14);
		frame.put((byte) 0x81);
		if (payload.length <= 125) {
			frame.put((byte) (0x80 | payload.length));
		} else if (payload.length <= 0xFFFF) {
			frame.put((byte) (0x80 | 126)).putShort((short) payload.length);
		} else {
			frame.put((byte) (0x80 | 127)).putLong(payload.length);
		}
		final byte[] mask = { 0x12, 0x34, 0x56, 0x78 };
		frame.put(mask);
		for (int i = 0; i < payload.length; i++) {
			frame.put((byte) (payload[i] ^ mask[i & 3]));
		}
		return Arrays.copyOf(frame.array(), frame.position());
	}

	/**
	 * The payload of the next frame from the phone, which sends them unmasked.
	 */
	private static byte[] readFrame(DataInputStream in) throws IOException {
		in.readUnsignedByte();
		long length = in.readUnsignedByte() & 0x7F;
		if (length == 126) {
			length = in.readUnsignedShort();
		} else if (length == 127) {
			length = in.readLong();
		}
		final byte[] payload = new byte[(int) length];
		in.readFully(payload);
		return payload;
	}

	private static String readLine(DataInputStream in) throws IOException {
		final StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				throw new IOException("connection closed");
			}
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	private interface Reading {
		void read() throws IOException;
	}

	private static void start(String name, final Reading reading) {
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					reading.read();
				} catch (IOException e) {
					// the socket closed
				}
			}
		}, name);
		thread.setDaemon(true);
		thread.start();
	}
}
