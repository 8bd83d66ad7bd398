/*
 * Wraps a direct ByteBuffer obtained from NativeWirehair.allocDirect and hands it back through
 * freeDirect at most once, on close. A static counter goes up on each allocation and down on each
 * free.
 */
package com.bralelix.sse.recovery.wirehair;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Off-heap data buffer allocated through the native codec and freed on
 * {@link #close()}.
 */
public final class NativeBuffer implements AutoCloseable {

    private static final AtomicInteger live = new AtomicInteger();

    private ByteBuffer buffer;
    private final int capacity;

    private NativeBuffer(ByteBuffer direct) {
        this.buffer = direct;
        this.capacity = direct.capacity();
    }

    public static NativeBuffer allocate(long bytes) {
        if (!NativeWirehair.supportsDirect()) {
            throw new IllegalStateException("off-heap buffers need the native codec");
        }
        // A ByteBuffer capacity is an int, so sizes must be in 1..Integer.MAX_VALUE.
        if (bytes <= 0 || bytes > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("buffer size " + bytes);
        }
        ByteBuffer direct = NativeWirehair.allocDirect(bytes);
        // A null from the native allocator is reported as an OutOfMemoryError.
        if (direct == null) {
            throw new OutOfMemoryError("native buffer of " + bytes + " bytes");
        }
        live.incrementAndGet();
        return new NativeBuffer(direct);
    }

    /** The direct buffer; fails once the buffer has been freed. */
    public ByteBuffer buffer() {
        if (buffer == null) {
            throw new IllegalStateException("native buffer freed");
        }
        return buffer;
    }

    @Override
    public synchronized void close() {
        if (buffer != null) {
            // Clearing the field before freeing makes a repeated close a no-op, and a later
            // buffer() call then fails rather than touching freed memory.
            ByteBuffer b = buffer;
            buffer = null;
            NativeWirehair.freeDirect(b);
            live.decrementAndGet();
        }
    }
}
