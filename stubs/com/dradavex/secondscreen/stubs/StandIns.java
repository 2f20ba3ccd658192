package com.dradavex.secondscreen.stubs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dradavex.secondscreen.client.device.Address;
import com.dradavex.secondscreen.client.device.Device;
import com.dradavex.secondscreen.client.io.BinaryReader;
import com.dradavex.secondscreen.client.io.BinaryWriter;
import com.dradavex.secondscreen.client.io.Externalisable;
import com.dradavex.secondscreen.client.io.JsonWriter;
import com.dradavex.secondscreen.client.io.Packet;
import com.dradavex.secondscreen.client.io.Reader;
import com.dradavex.secondscreen.client.io.Writer;
import com.dradavex.secondscreen.client.model.Invoke;
import com.dradavex.secondscreen.client.model.Parameter;
import com.dradavex.secondscreen.client.model.RegistryInfo;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowNetworkInfo;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the registry and game host stand-ins (test support, not part of the library): the
 * size-prefixed binary wire read and written with the library's own BinaryReader and BinaryWriter,
 * a look inside a decoded Invoke or RegistryInfo, and a small encoder for what the library's model
 * classes cannot write (an ACK, a chunk's raw bytes, a host's RegistryInfo with a slot).
 */
public final class StandIns {

	static {
		// The library's start registers the type ids; a stand-in may decode before any client has
		// started, so it does the same.
		try {
			Method init = Class.forName("com.dradavex.secondscreen.client.TypeRegistryBuilder")
					.getDeclaredMethod("init");
			init.setAccessible(true);
			init.invoke(null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private StandIns() {
	}

	/**
	 * Runs the main looper, where the library's callbacks arrive, until the condition holds; fails
	 * after ten seconds.
	 */
	public static void waitFor(String what, BooleanSupplier condition) {
		final long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Stands in for the phone's network: Wi-Fi connected, with DHCP address 127.0.0.1.
	 */
	public static void wifiOn(Context context) {
		final ConnectivityManager connectivity =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED));
		final DhcpInfo dhcp = new DhcpInfo();
		// first octet in the lowest byte
		dhcp.ipAddress = 0x0100007F;
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
	}

	/**
	 * Delivers a one-finger touch to a control view, at a point given as a fraction of a 320x480
	 * portrait scheme, which the view fits and centres.
	 */
	public static void touch(View view, int action, float x, float y) {
		final float scale = Math.min(view.getWidth() / 320f, view.getHeight() / 480f);
		final float left = (view.getWidth() - 320 * scale) / 2 + x * 320 * scale;
		final float top = (view.getHeight() - 480 * scale) / 2 + y * 480 * scale;
		final long now = SystemClock.uptimeMillis();
		final MotionEvent event = MotionEvent.obtain(now, now, action, left, top, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * The parameters of a decoded invoke, read back from its own encoding.
	 */
	public static Object[] args(Invoke invoke) {
		final Reader in = reread(invoke);
		in.readInt();
		in.readUTF();
		in.readUTF();
		final Object[] args = new Object[in.readInt()];
		for (int i = 0; i < args.length; i++) {
			args[i] = ((Parameter) in.readObject()).getValue();
		}
		return args;
	}

	static String returnMethod(Invoke invoke) {
		final Reader in = reread(invoke);
		in.readInt();
		in.readUTF();
		return in.readUTF();
	}

	public static Address address(RegistryInfo info) {
		final Reader in = reread(info);
		in.readObject();
		return (Address) in.readObject();
	}

	private static Reader reread(Externalisable object) {
		final BinaryWriter out = new BinaryWriter();
		object.writeExternal(out);
		out.close();
		return new BinaryReader(out.getBuffer());
	}

	static Packet packet(Device from, int channel, Externalisable message) {
		final Packet packet = new Packet();
		packet.setDeviceId(from.getDeviceId());
		packet.setDeviceName(from.getDeviceName());
		packet.setDeviceType(from.getDeviceType());
		packet.setChannel(channel);
		packet.setMessage(message);
		return packet;
	}

	static Packet readPacket(DataInputStream in) throws IOException {
		final byte[] size = new byte[4];
		in.readFully(size);
		final int length = ByteBuffer.wrap(size).order(ByteOrder.LITTLE_ENDIAN).getInt();
		final byte[] data = new byte[4 + length];
		System.arraycopy(size, 0, data, 0, 4);
		in.readFully(data, 4, length);
		return new BinaryReader(ByteBuffer.wrap(data)).readPacket();
	}

	static byte[] bytes(Packet packet) {
		final BinaryWriter out = new BinaryWriter();
		out.writePacket(packet);
		out.close();
		final ByteBuffer buffer = out.getBuffer();
		final byte[] data = new byte[buffer.remaining()];
		buffer.get(data);
		return data;
	}

	/**
	 * A version handshake as the binary wire carries it: its length, the version and the required
	 * version.
	 */
	static byte[] handshake(int version, int required) {
		return ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(8).putInt(version)
				.putInt(required).array();
	}

	/**
	 * Packs a version as major << 24 | minor << 16.
	 */
	public static int version(int major, int minor) {
		return major << 24 | minor << 16;
	}

	/**
	 * Written only: an AckMessage (id 9), which has no setters.
	 */
	static class Ack extends WriteOnly {
		private final Device mDevice;
		private final Address mAddress;

		Ack(Device device, Address address) {
			super(9);
			mDevice = device;
			mAddress = address;
		}

		@Override
		public void writeExternal(Writer out) {
			out.writeObject(mDevice);
			out.writeObject(mAddress);
		}
	}

	/**
	 * Written only: a ByteChunk (id 14), whose own writeExternal writes nothing. Binary carries the
	 * raw bytes (two to a short, so an odd count leaves a pad byte past the end that the packet
	 * size skips); JSON carries them as a base64 string.
	 */
	static class Chunk extends WriteOnly {
		private final String mSetId;
		private final int mStart;
		private final int mTotal;
		private final byte[] mBytes;

		Chunk(String setId, int start, int total, byte[] bytes) {
			super(14);
			mSetId = setId;
			mStart = start;
			mTotal = total;
			mBytes = bytes;
		}

		@Override
		public void writeExternal(Writer out) {
			out.writeUTF(mSetId);
			out.writeInt(mStart);
			out.writeInt(mBytes.length);
			out.writeInt(mTotal);
			if (out instanceof JsonWriter) {
				out.writeUTF(java.util.Base64.getEncoder().encodeToString(mBytes));
				return;
			}
			for (int i = 0; i < mBytes.length; i += 2) {
				final int high = i + 1 < mBytes.length ? mBytes[i + 1] & 0xFF : 0;
				out.writeShort((short) (mBytes[i] & 0xFF | high << 8));
			}
		}
	}

	/**
	 * Written only: a host's RegistryInfo (id 19), whose slot and player counts have no setters.
	 */
	public static class HostRegistration extends WriteOnly {
		private final Device mDevice;
		private final Address mAddress;
		private final String mAppId;
		private final int mSlot;
		private final int mPlayers;

		public HostRegistration(Device device, Address address, String appId, int slot,
				int players) {
			super(19);
			mDevice = device;
			mAddress = address;
			mAppId = appId;
			mSlot = slot;
			mPlayers = players;
		}

		@Override
		public void writeExternal(Writer out) {
			out.writeObject(mDevice);
			out.writeObject(mAddress);
			out.writeUTF(mAppId);
			out.writeShort((short) mSlot);
			out.writeShort((short) mPlayers);
			out.writeShort((short) 4);
		}
	}

	abstract static class WriteOnly implements Externalisable {
		private final short mClassId;

		WriteOnly(int classId) {
			mClassId = (short) classId;
		}

		@Override
		public void readExternal(Reader in) {
			throw new UnsupportedOperationException();
		}

		@Override
		public short getClassId() {
			return mClassId;
		}
	}
}
