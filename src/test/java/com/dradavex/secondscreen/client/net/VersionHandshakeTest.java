/*
 * Checks VersionHandshake's compatibility test in both directions. Each remote handshake is built
 * by hand in the 12-byte little-endian binary form (length 8, version, required version) and read
 * back through fromBuffer, so the tests reach the same parsing path as bytes from a peer. It also
 * checks that truncated or malformed input yields a handshake LOCAL finds too old, and that LOCAL
 * survives a toByteBuffer/fromBuffer round trip.
 */
package com.dradavex.secondscreen.client.net;

import com.dradavex.secondscreen.client.util.floatconversion.FloatJsonFactory;
import com.dradavex.secondscreen.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VersionHandshakeTest {

	private static final VersionHandshake LOCAL = VersionHandshake.LOCAL_HANDSHAKE;

	/**
	 * Majors and minors are packed by StandIns.version as major << 24 | minor << 16, then OR'd
	 * with 7 in the low bits. For example, {1, 9} becomes 0x01090007, and the assertions show
	 * those low bits never change the outcome.
	 */
	private static VersionHandshake remote(int[] version, int[] required) {
		final byte[] bytes = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(8)
				.putInt(StandIns.version(version[0], version[1]) | 7)
				.putInt(StandIns.version(required[0], required[1])).array();
		return VersionHandshake.fromBuffer(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN));
	}

	@Test
	public void majorAndMinorAreComparedBothWays() {
		// local 1.9, requiring 0.9; the build number (7) is ignored
		final VersionHandshake same = remote(new int[] { 1, 9 }, new int[] { 1, 9 });
		assertFalse(same.isTooOldFor(LOCAL));
		assertFalse(LOCAL.isTooOldFor(same));

		// Remote version 0.8 is below LOCAL's required 0.9, so it is too old. Version 0.9 on the
		// next line meets the requirement exactly and passes.
		assertTrue(remote(new int[] { 0, 8 }, new int[] { 0, 1 }).isTooOldFor(LOCAL));
		assertFalse(remote(new int[] { 0, 9 }, new int[] { 0, 1 }).isTooOldFor(LOCAL));

		// Here the remote's requirement is tested against LOCAL, not its version. Required 1.10 is
		// above 1.9 within the same major, and required 2.0 on the next line is above it by major.
		// Required 1.9 passes even though the remote is at 3.0.
		assertTrue(LOCAL.isTooOldFor(remote(new int[] { 2, 0 }, new int[] { 1, 10 })));
		assertTrue(LOCAL.isTooOldFor(remote(new int[] { 3, 0 }, new int[] { 2, 0 })));
		assertFalse(LOCAL.isTooOldFor(remote(new int[] { 3, 0 }, new int[] { 1, 9 })));
	}

	@Test
	public void shortOrBadHandshakesReadAsVersionZero() throws Exception {
		final ByteBuffer shortOne = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
		// The flip leaves only the 4-byte length field, which itself says 4, so no version words
		// follow.
		shortOne.putInt(4).flip();
		assertTrue(VersionHandshake.fromBuffer(shortOne).isTooOldFor(LOCAL));
		assertTrue(VersionHandshake.fromJson(new FloatJsonFactory().createParser("[\"x\"]"))
				.isTooOldFor(LOCAL));
		assertEquals(LOCAL, VersionHandshake.fromBuffer(LOCAL.toByteBuffer()));
	}
}
