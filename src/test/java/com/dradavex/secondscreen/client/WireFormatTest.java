/*
 * Round-trips messages through both wire formats. roundTrips wraps a message in a Packet on
 * channel 3, writes it once with BinaryWriter and once with JsonWriter, and reads each back, so
 * every test checks the binary and the JSON result alike. TypeRegistryBuilder.init must run before
 * any packet is written. The tests cover Invoke arguments of each tagged type, a host list of
 * RegistryInfo entries with a null between them, and every touch phase.
 */
package com.dradavex.secondscreen.client;

import com.dradavex.secondscreen.client.device.Address;
import com.dradavex.secondscreen.client.device.Device;
import com.dradavex.secondscreen.client.io.BinaryReader;
import com.dradavex.secondscreen.client.io.BinaryWriter;
import com.dradavex.secondscreen.client.io.DeviceType;
import com.dradavex.secondscreen.client.io.Externalisable;
import com.dradavex.secondscreen.client.io.JsonReader;
import com.dradavex.secondscreen.client.io.JsonWriter;
import com.dradavex.secondscreen.client.io.Packet;
import com.dradavex.secondscreen.client.io.RpcMethodCache;
import com.dradavex.secondscreen.client.model.Invoke;
import com.dradavex.secondscreen.client.model.RegistryInfo;
import com.dradavex.secondscreen.client.model.TaggedArray;
import com.dradavex.secondscreen.client.model.Touch;
import com.dradavex.secondscreen.client.model.TouchPhase;
import com.dradavex.secondscreen.client.model.TouchSet;
import com.dradavex.secondscreen.client.util.floatconversion.FloatJsonFactory;
import com.dradavex.secondscreen.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Packets survive both wires: binary (BinaryWriter/BinaryReader) and JSON (JsonWriter/JsonReader).
 */
@RunWith(RobolectricTestRunner.class)
public class WireFormatTest {

	static {
		// Runs once, when the class loads, before any test writes a message.
		TypeRegistryBuilder.init();
	}

	/**
	 * One factory serves both writing and parsing JSON.
	 */
	private static final FloatJsonFactory JSON = new FloatJsonFactory();

	private static Packet[] roundTrips(Externalisable message) throws Exception {
		final Packet packet = new Packet();
		// Channel 3 is checked after reading, to show the channel survives each format.
		packet.setChannel(3);
		packet.setMessage(message);

		final BinaryWriter binary = new BinaryWriter();
		binary.writePacket(packet);
		binary.close();

		final ByteArrayOutputStream json = new ByteArrayOutputStream();
		final JsonWriter writer = new JsonWriter(json, JSON);
		writer.writeObject(packet);
		writer.close();

		// Index 0 is the binary result and index 1 the JSON result.
		return new Packet[] { new BinaryReader(binary.getBuffer()).readPacket(),
				(Packet) new JsonReader(JSON.createParser(json.toByteArray())).readObject() };
	}

	private static class Target implements RpcTarget {
		Object[] args;

		@RpcMethod
		public void all(String s, int i, float f, boolean b, double d, short sh, long l) {
			args = new Object[] { s, i, f, b, d, sh, l };
		}
	}

	@Test
	public void invokeKeepsEachTaggedParameterAndItsType() throws Exception {
		// an emoji is one code point of four UTF-8 bytes, and an unsigned int may pass 2^31
		final Object[] params = { "text \uD83D\uDE00", 7, 2.5f, true, 3.25d, (short) 4, 3000000000L };
		// params is cloned so the message cannot change the expected values.
		for (Packet packet : roundTrips(new Invoke("all", params.clone()))) {
			assertEquals(3, packet.getChannel());
			final Target target = new Target();
			((Invoke) packet.getMessage()).invoke(target, new RpcMethodCache(Target.class));
			// assertArrayEquals compares with equals, so 7 must come back an Integer and
			// 3000000000L a Long, not just an equal number.
			assertArrayEquals(params, target.args);
		}
	}

	@Test
	public void hostListKeepsPlayerCountsOfHostsOnlyAndAnEmptyPlace() throws Exception {
		final RegistryInfo phone = new RegistryInfo();
		phone.setDevice(new Device("phone", "p1", DeviceType.ANDROID));
		phone.setDeviceAddress(new Address("10.0.0.2", 5000, 5001));
		phone.setAppId("game");
		final TaggedArray list = new TaggedArray();
		// A Unity host entry; the read-back below expects slot 2, 3 current players and a maximum
		// of 4.
		list.values = new Object[] { new StandIns.HostRegistration(
				new Device("host", "h1", DeviceType.UNITY), new Address("10.0.0.1", 6000, 0), "game", 2,
				3), null, phone };

		for (Packet packet : roundTrips(list)) {
			final Object[] values = ((TaggedArray) packet.getMessage()).values;
			final RegistryInfo host = (RegistryInfo) values[0];
			assertEquals(Arrays.asList("host", "h1", "game", 2, 3, 4), Arrays.asList(host.getName(),
					host.getId(), host.getAppId(), host.getSlotId(), host.getCurrentPlayers(),
					host.getMaxPlayers()));
			// The null entry between the two must still be null.
			assertEquals(null, values[1]);
			final RegistryInfo device = (RegistryInfo) values[2];
			// The phone entry comes back with slot and both player counts at zero, since player
			// counts are kept for hosts only.
			assertEquals(Arrays.asList("phone", "p1", 0, 0, 0), Arrays.asList(device.getName(),
					device.getId(), device.getSlotId(), device.getCurrentPlayers(),
					device.getMaxPlayers()));
		}
	}

	@Test
	public void touchSetKeepsEachTouchPhase() throws Exception {
		final TouchSet touches = new TouchSet();
		final TouchPhase[] phases = TouchPhase.values();
		// One touch per phase, with its id equal to the phase's index, so getTouch(id) finds the
		// phase it was given.
		for (int id = 0; id < phases.length; id++) {
			final Touch touch = new Touch(id, 10f * id, 20f, 320, 480);
			touch.setPhase(phases[id]);
			touches.setTouch(touch, id);
		}

		for (Packet packet : roundTrips(touches)) {
			final TouchSet read = (TouchSet) packet.getMessage();
			for (int id = 0; id < phases.length; id++) {
				assertEquals(phases[id], read.getTouch(id).getPhase());
			}
		}
	}
}
