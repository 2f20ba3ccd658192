/*
 * Feeds ByteChunk messages into a ByteChannel and records the delegate's progress and completion
 * calls. Chunks for different set ids must be put together separately, a chunk running past its
 * set's total size must be dropped, and a chunk at byte zero must restart its set with the new
 * total.
 */
package com.dradavex.secondscreen.client.channel;

import com.dradavex.secondscreen.client.model.ByteChunk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ByteChannelTest {

	/**
	 * Delegate calls in the order they arrived.
	 */
	private final List<String> events = new ArrayList<String>();
	/**
	 * Data from the latest completion.
	 */
	private byte[] completed;

	private final ByteChannel channel = new ByteChannel();

	{
		channel.setDelegate(new ByteChannel.Delegate() {
			@Override
			public void onByteChunkProgress(ByteChunk chunk) {
				events.add("progress " + chunk.setId + " " + chunk.startByte);
			}

			@Override
			public void onByteChunkComplete(ByteChunk chunk, byte[] data) {
				events.add("complete " + chunk.setId);
				completed = data;
			}
		});
	}

	/**
	 * chunkSize is the byte length of the text.
	 */
	private void chunk(String setId, int start, int total, String text) {
		final ByteChunk chunk = new ByteChunk();
		chunk.setId = setId;
		chunk.startByte = start;
		chunk.totalSize = total;
		chunk.buffer = text.getBytes();
		chunk.chunkSize = chunk.buffer.length;
		channel.handleMessage(chunk);
	}

	@Test
	public void setsAreReassembledApartAndAChunkThatDoesNotFitIsDropped() {
		// Set a is 10 bytes: 0 to 3 and then 4 to 5 report progress; a chunk at 8 with 3 bytes
		// ends at 11, past 10, and is dropped without an event; 6 to 9 then completes it.
		chunk("a", 0, 10, "0123");
		// b fits in one chunk, so it completes without a progress event.
		chunk("b", 0, 4, "wxyz");
		chunk("a", 4, 10, "45");
		// past the end of its set
		chunk("a", 8, 10, "89X");
		chunk("a", 6, 10, "6789");

		assertEquals(
				List.of("progress a 0", "complete b", "progress a 4", "complete a"), events);
		assertArrayEquals("0123456789".getBytes(), completed);
	}

	@Test
	public void aChunkAtByteZeroStartsTheSetAgain() {
		// The second chunk at byte 0 resets a to 4 bytes; 3 + 3 = 6 is past 4 and is dropped; 2 +
		// 2 = 4 completes it as wxyz.
		chunk("a", 0, 6, "abc");
		chunk("a", 0, 4, "wx");
		// the buffer is now 4 long: a chunk for the old size no longer fits
		chunk("a", 3, 6, "def");
		chunk("a", 2, 4, "yz");

		assertEquals(List.of("progress a 0", "progress a 0", "complete a"), events);
		assertArrayEquals("wxyz".getBytes(), completed);
	}
}
