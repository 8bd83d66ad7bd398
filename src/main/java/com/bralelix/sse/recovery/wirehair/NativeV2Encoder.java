package com.bralelix.sse.recovery.wirehair;

import java.nio.ByteBuffer;

/**
 * Wirehair encoder for v2 descriptors, driven through the native engine.
 */
public final class NativeV2Encoder implements AutoCloseable {

    private final V2Profile profile;
    private final byte[] descriptor;

    /**
     * 0 marks a closed encoder.
     */
    private long handle;
    // Heap source: read in place. Direct source: navigated per systematic
    // packet with a temporary duplicate (never mutates stored state).
    private final byte[] message;
    private final ByteBuffer direct;
    private final int messageOff;

    private NativeV2Encoder(long handle, byte[] descriptor, byte[] message,
                            ByteBuffer direct, int messageOff) {
        this.handle = handle;
        this.descriptor = descriptor;
        this.profile = V2Profile.fromDescriptor(descriptor);
        this.message = message;
        this.direct = direct;
        this.messageOff = messageOff;
    }

    /**
     * The codec reads the message directly from off-heap memory. Systematic
     * packets are also read from the buffer, so it must stay unchanged for the
     * encoder's lifetime.
     */
    public static NativeV2Encoder create(ByteBuffer message, int offset, byte[] descriptor) {
        if (!NativeWirehair.supportsDirect()) {
            throw new IllegalStateException("native Wirehair without direct-buffer support");
        }
        if (!message.isDirect()) {
            throw new IllegalArgumentException("direct buffer required");
        }
        V2Profile p = V2Profile.fromDescriptor(descriptor);
        if (offset + p.messageBytes > message.capacity()) {
            throw new IllegalArgumentException("message range");
        }
        int[] status = new int[1];
        long handle = NativeWirehair.encoderCreateProfileDirect(message, offset, descriptor, status);
        if (handle == 0) {
            throw new IllegalStateException("native encoder (direct, profile): "
                    + NativeWirehair.describe(status[0]));
        }
        // The buffer is referenced, not copied, and the caller's position is never changed.
        return new NativeV2Encoder(handle, descriptor.clone(), null, message, offset);
    }

    /**
     * Encoder over a heap message; systematic packets are copied from it.
     */
    public static NativeV2Encoder create(byte[] message, int offset, byte[] descriptor) {
        if (!NativeWirehair.isAvailable()) {
            throw new IllegalStateException("native Wirehair unavailable");
        }
        V2Profile p = V2Profile.fromDescriptor(descriptor);
        if (offset + p.messageBytes > message.length) {
            throw new IllegalArgumentException("message range");
        }
        int[] status = new int[1];
        long handle = NativeWirehair.encoderCreateProfile(message, offset, descriptor, status);
        if (handle == 0) {
            throw new IllegalStateException("native encoder (profile): "
                    + NativeWirehair.describe(status[0]));
        }
        // The caller's array is kept by reference, so later changes to it alter the systematic
        // packets returned.
        return new NativeV2Encoder(handle, descriptor.clone(), message, null, offset);
    }

    @Override
    public synchronized void close() {
        if (handle != 0) {
            NativeWirehair.free(handle);
            handle = 0;
        }
    }

    /**
     * Systematic packets copy the message slice; other packets come from the
     * native codec, which needs blockBytes of room in {@code out}.
     */
    public synchronized int encode(long packetNumber, byte[] out, int outOff) {
        packetNumber &= 0xFFFFFFFFL;
        // Systematic packets do not use the handle, so they are still served after close.
        if (packetNumber < profile.blockCount) {
            int index = (int) packetNumber;
            int length = profile.packetDataBytes(index);
            // e.g. messageOff 16, block 2 and blockBytes 512 give offset 1040.
            int off = messageOff + index * profile.blockBytes;
            if (message != null) {
                System.arraycopy(message, off, out, outOff, length);
            } else {
                // The duplicate shares the content but has its own position, so the caller's
                // buffer stays as it was.
                ByteBuffer dup = direct.duplicate();
                dup.position(off);
                dup.get(out, outOff, length);
            }
            return length;
        }
        if (handle == 0) {
            throw new IllegalStateException("closed");
        }
        // The native codec writes a full block for repair packets.
        if (out.length - outOff < profile.blockBytes) {
            throw new IllegalArgumentException("output too small");
        }
        int written = NativeWirehair.encode(handle, packetNumber, out, outOff);
        // A negative result is a negated status code.
        if (written < 0) {
            throw new IllegalStateException("native encode: " + NativeWirehair.describe(-written));
        }
        return written;
    }

    @Override
    protected void finalize() {
        close();
    }
}
