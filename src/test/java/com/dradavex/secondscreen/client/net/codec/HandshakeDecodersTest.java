/*
 * Drives each decoder by hand against a RecordingConnection that turns every sent byte into a char
 * and keeps the last decoder and encoder installed. This lets each test check the text written
 * back and which decoder took over. InitialDecoder picks among a policy reply, a WebSocket upgrade
 * and the binary handshake. WebsocketHandshaker accepts or refuses the upgrade, and
 * StandardDecoder must not consume a packet whose length runs past the buffer.
 */
package com.dradavex.secondscreen.client.net.codec;

import com.dradavex.secondscreen.client.io.Packet;
import com.dradavex.secondscreen.client.net.VersionHandshake;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The decoders of a phone connection: InitialDecoder's choice, the WebSocket upgrade, and the
 * binary packets that follow the version handshake.
 */
@RunWith(RobolectricTestRunner.class)
public class HandshakeDecodersTest {

	/** Records what the decoders do to their connection. */
	private static class RecordingConnection implements Connection {
		/**
		 * Each byte becomes one char, so only ASCII replies read back as their text. sendAsync
		 * forwards to sendSynchronous, so all output arrives in call order.
		 */
		final StringBuilder sent = new StringBuilder();
		PacketDecoder decoder;
		PacketEncoder encoder;
		boolean disconnected;

		@Override
		public void sendAsync(ByteBuffer bytes) {
			sendSynchronous(bytes);
		}

		@Override
		public void sendSynchronous(ByteBuffer bytes) {
			while (bytes.hasRemaining()) {
				sent.append((char) bytes.get());
			}
		}

		@Override
		public void disconnect() {
			disconnected = true;
		}

		@Override
		public void setDecoder(PacketDecoder decoder) {
			this.decoder = decoder;
		}

		@Override
		public void setEncoder(PacketEncoder encoder) {
			this.encoder = encoder;
		}

		@Override
		public void processPacket(Packet packet) {
		}

		@Override
		public boolean checkVersionHandshake(VersionHandshake handshake) {
			// Accepts every handshake, so no test here can fail on version checks.
			return true;
		}
	}

	/**
	 * A single decode call on a fresh InitialDecoder. Its choice is visible only through what it
	 * sent, whether it disconnected, and which decoder it passed to setDecoder.
	 */
	private static RecordingConnection decodeFirst(byte[] bytes) {
		final RecordingConnection connection = new RecordingConnection();
		new InitialDecoder(connection).decode(ByteBuffer.wrap(bytes));
		return connection;
	}

	@Test
	public void initialDecoderAnswersPolicyRequestsAndChoosesWebSocketOrBinary() {
		// The request ends in a NUL byte. The expected outcome is a cross-domain policy reply
		// followed by a disconnect, with no decoder switch checked.
		final RecordingConnection policy = decodeFirst("<policy-file-request/>\0".getBytes());
		assertTrue(policy.sent.toString().startsWith("<?xml version=\"1.0\"?><cross-domain-policy>"));
		assertTrue(policy.disconnected);

		assertTrue(decodeFirst("GET / HTTP/1.1\r\n".getBytes()).decoder instanceof WebsocketHandshaker);
		// A buffer that starts with LOCAL's own handshake bytes must select VersionDecoder rather
		// than the WebSocket path.
		assertTrue(decodeFirst(VersionHandshake.LOCAL_HANDSHAKE.toByteBuffer().array())
				.decoder instanceof VersionDecoder);
	}

	private static RecordingConnection upgrade(String request) {
		final RecordingConnection connection = new RecordingConnection();
		final WebsocketHandshaker handshaker = new WebsocketHandshaker(connection);
		final ByteBuffer buffer = ByteBuffer.wrap(request.getBytes());
		// Calls decode repeatedly until it returns false, so a request spanning several header
		// lines is fully consumed from the one buffer.
		while (handshaker.decode(buffer)) {
			// one line each
		}
		return connection;
	}

	@Test
	public void upgradeAnswersTheKeysAcceptHashAndSwitchesToWebSocketFrames() {
		// The key has two leading spaces and a trailing one, and Connection lists keep-alive
		// before Upgrade. The expected Sec-WebSocket-Accept is the base64 SHA-1 of the bare key
		// joined with the WebSocket GUID, so it matches only if the padding is stripped and the
		// Connection token is found in the list.
		final RecordingConnection connection = upgrade("GET /chat HTTP/1.1\r\nHost: phone\r\n"
				+ "Upgrade: websocket\r\nConnection: keep-alive, Upgrade\r\n"
				+ "Sec-WebSocket-Key:  dGhlIHNhbXBsZSBub25jZQ== \r\nSec-WebSocket-Version: 13\r\n\r\n");
		assertTrue(connection.sent.toString().startsWith("HTTP/1.1 101 "));
		assertTrue(connection.sent.toString()
				.endsWith("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n\r\n"));
		// After a 101 reply, both incoming and outgoing traffic move to WebSocket framing.
		assertTrue(connection.decoder instanceof WebsocketHandler);
		assertTrue(connection.encoder instanceof WebsocketHandler);
	}

	@Test
	public void upgradeRefusesAnOldVersionOrAMissingKeyWith400() {
		final String bad400 = "HTTP/1.1 400 Bad Request\r\nSec-WebSocket-Version: 13\r\n\r\n";
		// Three refusals: version 8, no Sec-WebSocket-Key, and a header line without a colon. Each
		// must produce exactly bad400, with nothing sent before it, followed by a disconnect.
		for (String headers : new String[] {
				"Upgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: a2V5\r\n"
						+ "Sec-WebSocket-Version: 8\r\n",
				"Upgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Version: 13\r\n",
				"Upgrade: websocket\r\nno colon\r\n" }) {
			final RecordingConnection connection = upgrade("GET / HTTP/1.1\r\n" + headers + "\r\n");
			assertEquals(bad400, connection.sent.toString());
			assertTrue(connection.disconnected);
		}
	}

	@Test
	public void binaryPacketsWaitForALengthBeyondTheBufferEvenPastTheIntRange() {
		final StandardDecoder decoder = new StandardDecoder(new RecordingConnection());
		// Counting the 4-byte prefix, -4 gives a total of 0, and Integer.MAX_VALUE + 4 wraps
		// negative in int arithmetic. The decoder must still treat both as longer than the 16
		// bytes present and wait.
		for (int length : new int[] { -4, Integer.MAX_VALUE }) {
			final ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
			buffer.putInt(length).rewind();
			assertFalse(decoder.decode(buffer));
			// Position 0 shows the length prefix was left unread, so the next decode call with
			// more data starts from the same packet boundary.
			assertEquals(0, buffer.position());
		}
	}
}
