/*
 * Checks how the phone client connects to a host over both wires, using hosts made by
 * ClientTestBase helpers. A binary host must be told the phone's sensor capabilities in a
 * reliable, ordered packet. A WebSocket host gets the same call in JSON frames and then asks for
 * the scheme. Version mismatches in either direction must reach the app in order and close the
 * socket, and a raw socket shows the policy-file answer. The last test runs a whole session: the
 * host going away, a new host ending another host's session, and client.stop() closing the host
 * side and the listening port.
 */
package com.dradavex.secondscreen.client;

import android.content.Context;
import android.hardware.SensorManager;

import com.dradavex.secondscreen.client.channel.ChannelType;
import com.dradavex.secondscreen.client.io.PacketType;
import com.dradavex.secondscreen.client.io.Reliability;
import com.dradavex.secondscreen.stubs.GameHostStandIn;
import com.dradavex.secondscreen.stubs.StandIns;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A host's connection in binary and over WebSocket, version failures, the
 * policy file, ping and echo, and the end of a session.
 */
public class HostConnectionTest extends ClientTestBase {

	@Test
	public void binaryHostConnectsAndIsToldTheSensorsThePhoneHas() throws Exception {
		// Motion sensors are registered before the host connects, so the capability value the
		// phone reports reflects them: 3 here, against 0 in the WebSocket test, which adds none.
		addMotionSensors();
		final GameHostStandIn host = connectedHost(null);
		waitFor("the capabilities", () -> !host.calls("setCapabilities").isEmpty());
		// The host keeps each call's arguments as an Object array, and this call carries a single
		// value.
		assertArrayEquals(new Object[] { 3 }, host.calls("setCapabilities").get(0));
		// Checks the newest packet the host has received once the capabilities call has arrived;
		// it must have been sent reliable and ordered.
		assertEquals(Reliability.RELIABLE_ORDERED, host.received().get(host.received().size() - 1)
				.getReliability());
	}

	@Test
	public void webSocketHostConnectsWithJsonFrames() throws Exception {
		final GameHostStandIn host = host("Alpha", 1);
		// Set before the phone starts and is told to connect, so the whole exchange, handshake
		// included, uses WebSocket framing.
		host.setWebSocket(true);
		startWithWifi();
		connect("Alpha");
		waitFor("the connection", () -> events.contains("connected Alpha"));
		waitFor("the capabilities", () -> !host.calls("setCapabilities").isEmpty());
		assertArrayEquals(new Object[] { 0 }, host.calls("setCapabilities").get(0));
		// A scheme request after the capabilities call shows the session carries on past the
		// handshake on this wire.
		waitFor("the scheme request", () -> !host.calls("RequestXML").isEmpty());
	}

	@Test
	public void versionMismatchesEitherWayReachTheApp() throws Exception {
		final GameHostStandIn old = host("Old", 1);
		// The old host reports version 0.8 for both values, and the newer one 2.1 and 2.0, so each
		// fails a different side of the check.
		old.setVersion(StandIns.version(0, 8), StandIns.version(0, 8));
		final GameHostStandIn newer = host("Newer", 2);
		newer.setVersion(StandIns.version(2, 1), StandIns.version(2, 0));
		startWithWifi();

		connect("Old");
		// events must equal the whole list, so a failed version check may not also produce a
		// connected event.
		waitFor("the old host's failure", () -> events.equals(List.of("remoteWasTooOld")));
		connect("Newer");
		waitFor("the newer host's failure",
				() -> events.equals(List.of("remoteWasTooOld", "deviceWasTooOld")));
		// A failed version check also drops the connection on the host's side.
		waitFor("both closed", () -> !old.isConnected() && !newer.isConnected());
	}

	@Test
	public void policyFileRequestIsAnsweredAndClosed() throws Exception {
		startWithWifi();
		try (Socket socket = new Socket("127.0.0.1", phonePort())) {
			socket.getOutputStream().write("<policy-file-request/>\0".getBytes());
			final InputStream in = socket.getInputStream();
			final ByteArrayOutputStream answer = new ByteArrayOutputStream();
			// Reads to the end of the stream, so the test only finishes if the phone closes the
			// socket after answering.
			for (int b = in.read(); b >= 0; b = in.read()) {
				answer.write(b);
			}
			assertEquals("<?xml version=\"1.0\"?><cross-domain-policy><allow-access-from domain=\"*\""
					+ " to-ports=\"*\" /></cross-domain-policy>\0", answer.toString());
		}
	}

	@Test
	public void hostPingIsEchoed() throws Exception {
		final GameHostStandIn host = connectedHost(null);
		host.ping();
		// The echo is found among the packets the host has received, by packet type.
		waitFor("the echo", () -> !packets(host, PacketType.ECHO).isEmpty());
	}

	@Test
	public void hostGoingAwayEndsTheSessionAndStopClosesEverything() throws Exception {
		final GameHostStandIn alpha = connectedHost(exampleScheme());
		// The example scheme's controls are shown first, so the zero child count after the
		// disconnect proves they were removed.
		controls();
		alpha.close();
		waitFor("the disconnect", () -> events.contains("disconnected Alpha"));
		assertEquals(0, view.getChildCount());

		// a host that connects while another has the accelerometer on ends the other's session
		addMotionSensors();
		final SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		final GameHostStandIn beta = host("Beta", 2);
		connect("Beta");
		waitFor("the second host", () -> events.contains("connected Beta"));
		beta.send(ChannelType.MESSAGE, "enableAccelerometer", true);
		barrier(beta);
		// The accelerometer counts as on once the shadow SensorManager holds a listener.
		waitFor("the accelerometer on", () -> !shadowOf(sensors).getListeners().isEmpty());
		final GameHostStandIn gamma = host("Gamma", 3);
		connect("Gamma");
		waitFor("the third host", () -> events.contains("connected Gamma"));
		// Gamma connecting must leave no sensor listener at all, which shows Beta's session, and
		// its accelerometer, was ended.
		assertEquals(List.of(), shadowOf(sensors).getListeners());

		// The port number is read while the client runs, because the check after stop needs the
		// port that was in use.
		final int port = phonePort();
		client.stop();
		// Checked without waiting, so stop must report the disconnect before it returns.
		assertTrue(events.contains("disconnected Gamma"));
		waitFor("the host's side closed", () -> !gamma.isConnected());
		// a listening socket closes once its blocked accept has returned
		waitFor("the phone's port closed", () -> {
			// A connection that succeeds means the port is still listening, so the wait goes on; a
			// refused one ends it.
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return false;
			} catch (IOException closed) {
				return true;
			}
		});
	}
}
