package com.dradavex.secondscreen.client.io;

import java.nio.ByteBuffer;

/** 
 * Buffer pool. Every buffer that the network code use to send and
 * receive data should come from this pool, and every buffer in this
 * pool must have a capacity of BUFFER_SIZE.
 * 
 * To release the buffer back to the pool, use {@link #recycle(ByteBuffer)}. 
 * 
 */
public final class ByteBufferPool {
    private final static int BUFFER_SIZE = 256;
    private final static int CAPACITY = 20;
    
    private static final ByteBuffer[] sPool = new ByteBuffer[CAPACITY];
    private static int sBufferCount = 0;

    private ByteBufferPool() {
    }

    /**
     * Allocates a new buffer. If the buffer pool is empty a new buffer
     * is created.
     *
     * @return ByteBuffer
     */
    public static ByteBuffer allocate() {
        ByteBuffer buffer = null;

        synchronized (sPool) {
            if (sBufferCount > 0) {
                // Buffers are handed out last-in, first-out.
                buffer = sPool[--sBufferCount];
            }
        }

        // The new buffer is created outside the lock to keep the lock short.
        if (buffer == null) buffer = ByteBuffer.allocate(BUFFER_SIZE);

        return buffer;
    }

    /**
     * Recycles the buffer. If the buffer pool is full the buffer is discarded.
     *
     * @param buffer ByteBuffer
     */
    public static void recycle(ByteBuffer buffer) {
        // Grown BinaryWriter buffers have another capacity and are dropped, so the pool only holds
        // BUFFER_SIZE buffers.
        if (buffer.capacity() != BUFFER_SIZE) return;

        // Cleared before other threads can take it from the pool.
        buffer.clear();

        synchronized (sPool) {
            if (sBufferCount < CAPACITY) sPool[sBufferCount++] = buffer;
        }
    }

}
