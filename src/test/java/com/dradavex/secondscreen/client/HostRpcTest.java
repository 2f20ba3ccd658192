/*
 * Checks what the phone sends to a host and what it runs for it. Sensor readings are pushed
 * through Robolectric's shadow SensorManager, and the newest packet of each message class is
 * picked from the host's received list to check its values and reliability. Host RPCs on the
 * MESSAGE channel switch sensors on, set their intervals, vibrate the phone and change
 * reliability. The SDK test shows that host calls are held until the app sets its handler. Timing
 * checks space readings with idleFor and compare them to the intervals the host set.
 */
package com.dradavex.secondscreen.client;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.MotionEvent;

import com.dradavex.secondscreen.client.channel.ChannelType;
import com.dradavex.secondscreen.client.io.Packet;
import com.dradavex.secondscreen.client.io.Reliability;
import com.dradavex.secondscreen.client.model.Acceleration;
import com.dradavex.secondscreen.client.model.Gyro;
import com.dradavex.secondscreen.client.model.Invoke;
import com.dradavex.secondscreen.client.model.Orientation;
import com.dradavex.secondscreen.client.model.TouchSet;
import com.dradavex.secondscreen.stubs.GameHostStandIn;
import com.dradavex.secondscreen.stubs.StandIns;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Motion readings, the host's RPCs, and SDK messages both ways.
 */
public class HostRpcTest extends ClientTestBase {

	/**
	 * Standard gravity, used to build readings that become whole numbers after the phone converts
	 * them.
	 */
	private static final float G = SensorManager.GRAVITY_EARTH;

	/**
	 * Sends one reading straight to the listeners registered for that sensor. With no listener the
	 * reading goes nowhere, so the host's enable calls must already have taken effect.
	 */
	private void reading(Sensor sensor, float... values) {
		final SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(manager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
	}

	/**
	 * Scans the whole received list and keeps overwriting, so it returns the latest matching
	 * packet, or null if none has come yet, which the waits below rely on.
	 */
	private static Packet last(GameHostStandIn host, Class<?> type) {
		Packet last = null;
		for (Packet packet : host.received()) {
			if (type.isInstance(packet.getMessage())) {
				last = packet;
			}
		}
		return last;
	}

	@Test
	public void motionGoesByUdpInItsUnitsUntilTheHostAsksForReliability() throws Exception {
		final Sensor[] sensors = addMotionSensors();
		final GameHostStandIn host = connectedHost(null);
		host.send(ChannelType.MESSAGE, "enableAccelerometer", true, 0.05f);
		host.send(ChannelType.MESSAGE, "enableGyro", true);
		host.send(ChannelType.MESSAGE, "enableOrientation", true);
		barrier(host);
		idleFor(100);

		// Acceleration goes out in units of G with each axis negated: (0, G, -2G) arrives as (0,
		// -1, 2).
		reading(sensors[0], 0f, G, -2 * G);
		// Gyro values pass through unchanged, which the zero tolerance below checks.
		reading(sensors[1], 1f, 2f, 3f);
		// Three rotation values come out as four (x, y, z, w) parts; w = sqrt(1 - 3 * 0.25) = 0.5
		// for a unit quaternion.
		reading(sensors[2], 0.5f, 0.5f, 0.5f);
		waitFor("the readings", () -> last(host, Orientation.class) != null
				&& last(host, Gyro.class) != null && last(host, Acceleration.class) != null);
		final Acceleration acceleration = (Acceleration) last(host, Acceleration.class).getMessage();
		assertArrayEquals(new float[] { 0f, -1f, 2f },
				new float[] { acceleration.x, acceleration.y, acceleration.z }, 1e-6f);
		final Gyro gyro = (Gyro) last(host, Gyro.class).getMessage();
		assertArrayEquals(new float[] { 1f, 2f, 3f }, new float[] { gyro.x, gyro.y, gyro.z }, 0f);
		final Orientation orientation = (Orientation) last(host, Orientation.class).getMessage();
		assertArrayEquals(new float[] { 0.5f, 0.5f, 0.5f, 0.5f },
				new float[] { orientation.x, orientation.y, orientation.z, orientation.w }, 1e-6f);
		// Until the host asks otherwise, every motion message goes unreliable.
		for (Class<?> type : new Class<?>[] { Acceleration.class, Gyro.class, Orientation.class }) {
			assertEquals(Reliability.UNRELIABLE, last(host, type).getReliability());
		}

		// After this call, with arguments 0 and 2, the motion messages checked below must arrive
		// reliable and ordered.
		host.send(ChannelType.MESSAGE, "setReliabilityForTouch", 0, 2);
		barrier(host);
		idleFor(100);
		// Counts the packets so far, so the wait only passes once three new packets have come
		// after the reliability change.
		final int seen = host.received().size();
		reading(sensors[0], 0f, 0f, G);
		reading(sensors[1], 4f, 5f, 6f);
		reading(sensors[2], 0f, 0f, 0f);
		waitFor("the reliable readings", () -> host.received().size() >= seen + 3);
		for (Class<?> type : new Class<?>[] { Acceleration.class, Gyro.class, Orientation.class }) {
			assertEquals(Reliability.RELIABLE_ORDERED, last(host, type).getReliability());
		}
	}

	@Test
	public void hostVibratesThePhoneAndSetsEachInterval() throws Exception {
		final Sensor[] sensors = addMotionSensors();
		final GameHostStandIn host = connectedHost(null);
		host.send(ChannelType.MESSAGE, "vibrate");
		final Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		waitFor("the vibration", () -> shadowOf(vibrator).isVibrating());
		// A vibrate call without arguments gives a one-second vibration.
		assertEquals(1000, shadowOf(vibrator).getMilliseconds());

		host.send(ChannelType.MESSAGE, "enableAccelerometer", true);
		host.send(ChannelType.MESSAGE, "enableGyro", true);
		host.send(ChannelType.MESSAGE, "enableOrientation", true);
		// Intervals are in seconds: 0.5f is the 500 ms spacing the loop below tests.
		host.send(ChannelType.MESSAGE, "setAccelerometerInterval", 0.5f);
		host.send(ChannelType.MESSAGE, "setGyroInterval", 0.5f);
		host.send(ChannelType.MESSAGE, "setOrientationInterval", 0.5f);
		barrier(host);
		// at 500 ms only the first and third of these are sent
		for (int step = 1; step <= 3; step++) {
			// Readings go out after 500, 600 and 1100 ms of idle time. The 600 ms one comes only
			// 100 ms after a send and is held back, leaving steps 1 and 3.
			idleFor(step == 2 ? 100 : 500);
			for (Sensor sensor : sensors) {
				// Each reading's x is step times G, so dividing back recovers the step number.
				reading(sensor, step * G, 0f, 0f);
			}
		}
		waitFor("the readings", () -> host.messages(Orientation.class).size() == 2
				&& host.messages(Gyro.class).size() == 2 && host.messages(Acceleration.class).size() == 2);
		final List<Float> sent = new ArrayList<Float>();
		for (Acceleration acceleration : host.messages(Acceleration.class)) {
			// Acceleration arrives in G with x negated, so -x is the step; gyro and orientation
			// keep the raw value and are divided by G.
			sent.add(-acceleration.x);
		}
		for (Gyro gyro : host.messages(Gyro.class)) {
			sent.add(gyro.x / G);
		}
		for (Orientation orientation : host.messages(Orientation.class)) {
			sent.add(orientation.x / G);
		}
		// Two values per class, in the order Acceleration, Gyro, Orientation, each being steps 1
		// and 3.
		assertEquals(List.of(1f, 3f, 1f, 3f, 1f, 3f), sent);
	}

	@Test
	public void touchIntervalSpacesTheTouchSends() throws Exception {
		final GameHostStandIn host = connectedHost(exampleScheme());
		controls();
		host.send(ChannelType.MESSAGE, "enableTouch", true);
		host.send(ChannelType.MESSAGE, "setTouchInterval", 2f);
		barrier(host);
		StandIns.touch(controls(), MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
		// a send comes half an interval after the last one
		idleFor(900);
		Thread.sleep(200);
		assertTrue(host.messages(TouchSet.class).isEmpty());
		idleFor(200);
		waitFor("the touch", () -> !host.messages(TouchSet.class).isEmpty());
	}

	/**
	 * The host sends the int 3 to a float parameter, so finding 3f in speeds shows the argument
	 * was converted to the parameter's type.
	 */
	private static class Game implements RpcTarget {
		final List<Float> speeds = new ArrayList<Float>();

		@RpcMethod
		public void setSpeed(float speed) {
			speeds.add(speed);
		}
	}

	@Test
	public void sdkMessagesGoBothWaysAndWaitForTheAppsTarget() throws Exception {
		final GameHostStandIn host = connectedHost(null);
		client.sendSdkRpc("score", 5, "five");
		waitFor("the app's message", () -> !host.calls("score").isEmpty());
		assertArrayEquals(new Object[] { 5, "five" }, host.calls("score").get(0));
		for (Packet packet : host.received()) {
			if (packet.getMessage() instanceof Invoke
					&& "score".equals(((Invoke) packet.getMessage()).getMethodName())) {
				// Any Invoke named score must have travelled on the SDK_MESSAGE channel, whose
				// ordinal is the packet's channel number.
				assertEquals(ChannelType.SDK_MESSAGE.ordinal(), packet.getChannel());
			}
		}

		// Sent before any handler is set. The check right after setSdkRpcHandler does not wait, so
		// the held call must be run during that call.
		host.send(ChannelType.SDK_MESSAGE, "setSpeed", 3);
		barrier(host);
		final Game game = new Game();
		client.setSdkRpcHandler(game);
		assertEquals(List.of(3f), game.speeds);
		// Once the handler is set, later calls reach it as they arrive.
		host.send(ChannelType.SDK_MESSAGE, "setSpeed", 4);
		waitFor("the second message", () -> game.speeds.equals(List.of(3f, 4f)));
	}
}
