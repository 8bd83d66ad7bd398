/*
 * Feeds packets to a native decoder handle and serves recovered blocks and packets. addPacket
 * checks the length, drops duplicates and, in heap mode, keeps copies of systematic packets so
 * those blocks can be returned before or without recovery. After the native decode reports
 * completion, ensureRecovered lazily pulls the whole message into a heap array or a NativeBuffer,
 * depending on offHeap. Repair packet numbers are regenerated by a NativeV2Encoder built over that
 * message. close releases the handle, the encoder and any off-heap buffer.
 */
package com.bralelix.sse.recovery.wirehair;

import java.nio.ByteBuffer;
import java.util.HashSet;

/**
 * Wirehair decoder for v2 descriptors, driven through the native engine.
 */
public final class NativeV2Decoder implements WirehairDecoder {

    private final V2Profile profile;
    private final byte[] descriptor;
    private final int blockCount;
    private final int blockBytes;
    private final boolean offHeap;
    // Systematic slots: cached COPIES of systematic payloads (the caller's
    // arrays may be reused after addPacket returns) for a direct recover.
    // Null in off-heap mode.
    private final byte[][] systematic;
    /**
     * Masked packet numbers that have been accepted. A number stays recorded even if the native
     * decode call then throws.
     */
    private final HashSet<Long> seen = new HashSet<>();

    /**
     * A value of 0 means the decoder is closed.
     */
    private long handle;
    private boolean decoded;
    private byte[] recovered;
    private NativeBuffer recoveredNative;
    private NativeV2Encoder regen;

    public NativeV2Decoder(byte[] descriptor) {
        this(descriptor, false);
    }

    public NativeV2Decoder(byte[] descriptor, boolean offHeap) {
        if (!NativeWirehair.isAvailable()) {
            throw new IllegalStateException("native Wirehair unavailable");
        }
        if (offHeap && !NativeWirehair.supportsDirect()) {
            throw new IllegalStateException("native Wirehair without direct-buffer support");
        }
        this.profile = V2Profile.fromDescriptor(descriptor);
        // The stored copy is what the native decoder and any regenerating encoder see, so later
        // changes to the caller's array have no effect.
        this.descriptor = descriptor.clone();
        this.blockCount = profile.blockCount;
        this.blockBytes = profile.blockBytes;
        this.offHeap = offHeap;
        this.systematic = offHeap ? null : new byte[blockCount][];
        int[] status = new int[1];
        this.handle = NativeWirehair.decoderCreate(this.descriptor, status);
        if (handle == 0) {
            throw new IllegalStateException("native decoder: " + NativeWirehair.describe(status[0]));
        }
    }

    @Override
    public synchronized int recoverBlock(int blockIndex, byte[] out, int outOff) {
        final int len = profile.packetDataBytes(blockIndex);
        // This path works before decoding completes, but only in heap mode and only for blocks
        // that arrived as packets.
        if (systematic != null) {
            byte[] s = systematic[blockIndex];
            if (s != null) {
                System.arraycopy(s, 0, out, outOff, len);
                return len;
            }
        }
        // Throws "not decoded" when the block was not cached and decoding is incomplete.
        ensureRecovered();
        if (recovered != null) {
            // Block i starts at i * blockBytes in the message, and len comes from packetDataBytes
            // for that index.
            System.arraycopy(recovered, blockIndex * blockBytes, out, outOff, len);
            return len;
        }
        // The duplicate keeps this read from moving the shared buffer's position.
        ByteBuffer dup = recoveredNative.buffer().duplicate();
        dup.position(blockIndex * blockBytes);
        dup.get(out, outOff, len);
        return len;
    }

    @Override
    public synchronized boolean addPacket(long packetNumber, byte[] data, int off, int len) {
        // Packet numbers are unsigned 32-bit, so -1 becomes 4294967295, which is at least
        // blockCount and so a repair packet.
        packetNumber &= 0xFFFFFFFFL;
        // Length is checked before the decoded and closed checks, so a wrong length throws even
        // after completion.
        if (len != packetBytes(packetNumber)) {
            throw new IllegalArgumentException("packet " + packetNumber + ": expected "
                    + packetBytes(packetNumber) + " bytes, got " + len);
        }
        if (decoded) {
            return true;
        }
        if (handle == 0) {
            throw new IllegalStateException("closed");
        }
        if (!seen.add(packetNumber)) {
            return false; // duplicate packet
        }
        if (packetNumber < blockCount && systematic != null) {
            byte[] payload = new byte[len];
            System.arraycopy(data, off, payload, 0, len);
            systematic[(int) packetNumber] = payload;
        }
        int status = NativeWirehair.decode(handle, packetNumber, data, off, len);
        // Status 0 means complete, 1 means more packets are needed, and any other value is an
        // error.
        if (status == 0) {
            decoded = true;
            return true;
        }
        if (status != 1) {
            throw new IllegalStateException("native decode: " + NativeWirehair.describe(status)
                    + " (inconsistent or corrupt packet set)");
        }
        return false;
    }

    private void ensureRecovered() {
        if (recovered == null && recoveredNative == null) {
            if (!decoded) {
                throw new IllegalStateException("not decoded");
            }
            if (offHeap) {
                // messageBytes above Integer.MAX_VALUE is rejected by NativeBuffer.allocate.
                NativeBuffer buf = NativeBuffer.allocate(profile.messageBytes);
                long total = NativeWirehair.recoverDirect(handle, buf.buffer(), 0);
                if (total != profile.messageBytes) {
                    // The buffer is released before throwing. A negative total carries the negated
                    // status code.
                    buf.close();
                    throw new IllegalStateException("native recover: "
                            + (total < 0 ? NativeWirehair.describe((int) -total) : "short output"));
                }
                recoveredNative = buf;
            } else {
                byte[] out = new byte[(int) profile.messageBytes];
                long total = NativeWirehair.recover(handle, out, 0);
                if (total != profile.messageBytes) {
                    throw new IllegalStateException("native recover: "
                            + (total < 0 ? NativeWirehair.describe((int) -total) : "short output"));
                }
                recovered = out;
            }
        }
    }

    public int packetBytes(long packetNumber) {
        // Systematic packets take their per-block size, and repair packets are always blockBytes.
        return packetNumber >= 0 && packetNumber < blockCount
                ? profile.packetDataBytes((int) packetNumber) : blockBytes;
    }

    @Override
    public synchronized int recoverPacket(long packetNumber, byte[] out, int outOff) {
        packetNumber &= 0xFFFFFFFFL;
        if (packetNumber < blockCount) {
            return recoverBlock((int) packetNumber, out, outOff);
        }
        ensureRecovered();
        // Built once and reused for all repair packets. It reads the message that ensureRecovered
        // just produced.
        if (regen == null) {
            regen = recovered != null
                    ? NativeV2Encoder.create(recovered, 0, descriptor)
                    : NativeV2Encoder.create(recoveredNative.buffer(), 0, descriptor);
        }
        return regen.encode(packetNumber, out, outOff);
    }

    @Override
    public synchronized void close() {
        // Zeroing the handle makes close idempotent, and addPacket then reports "closed".
        if (handle != 0) {
            NativeWirehair.free(handle);
            handle = 0;
        }
        if (regen != null) {
            regen.close();
            regen = null;
        }
        if (recoveredNative != null) {
            recoveredNative.close();
            recoveredNative = null;
        }
    }

    @Override
    protected void finalize() {
        close();
    }
}
