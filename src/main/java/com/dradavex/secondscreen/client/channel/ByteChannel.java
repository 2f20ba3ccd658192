/*
 * Rebuilds byte arrays sent in chunks and keyed by set id. Each accepted chunk is reported to the
 * delegate, as progress or, for the chunk that ends the set, as completion with the full array.
 */
package com.dradavex.secondscreen.client.channel;

import com.dradavex.secondscreen.client.model.ByteChunk;

import java.util.HashMap;

public class ByteChannel extends AbstractChannel<ByteChunk> {

    public interface Delegate {
        void onByteChunkProgress(ByteChunk chunk);
        void onByteChunkComplete(ByteChunk chunk, byte[] data);
    }

    private final HashMap<String, byte[]> dataSets = new HashMap<String, byte[]>();
    private Delegate delegate;

    public ByteChannel() {
        super(ByteChunk.class);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void handleMessage(ByteChunk bc) {

        boolean complete;
        byte[] curData;
        // Drops chunks that would copy out of range. Writing the last test as a subtraction keeps
        // startByte + chunkSize from overflowing, because every value is already known to be
        // non-negative.
        if (bc.totalSize < 0 || bc.startByte < 0 || bc.chunkSize < 0
                || bc.buffer == null || bc.chunkSize > bc.buffer.length
                || bc.startByte > bc.totalSize - bc.chunkSize) {
            return;
        }
        // A chunk at byte 0, or for a set id not yet seen, starts a fresh array of totalSize and
        // replaces any partial data stored for that id.
        if (dataSets.containsKey(bc.setId) && bc.startByte != 0) {
            curData = dataSets.get(bc.setId);
            if (curData == null || bc.startByte > curData.length - bc.chunkSize) {
                return;
            }
        } else {
            curData = new byte[bc.totalSize];
            dataSets.put(bc.setId, curData);
        }

        System.arraycopy(bc.buffer, 0, curData, bc.startByte, bc.chunkSize);
        // The chunk that ends exactly at totalSize finishes the set: with totalSize 10, chunks
        // 0+4, 4+4 and 8+2 complete on the third.
        complete = bc.startByte + bc.chunkSize == bc.totalSize;
        if (complete) {
            dataSets.remove(bc.setId);
        }

        if (delegate != null) {
            if (complete) {
                delegate.onByteChunkComplete(bc, curData);
            } else {
                delegate.onByteChunkProgress(bc);
            }
        }

    }

}
