package com.bralelix.sse.recovery.wirehair;

import java.util.Arrays;
import java.util.HashSet;

/**
 * WirehairV2 decoder (see {@link V2Encoder}).
 * Feed packets until at least k distinct ones solve the system, then read recovered blocks:
 * systematic blocks that arrived come straight from their packets, the rest are evaluated
 * from the solved values.
 *
 * <p>While the packet set is not yet solvable the decoder stays valid: more packets may be
 * fed later; duplicate ids are ignored.
 */
public final class V2Decoder implements WirehairDecoder {

    private final V2Profile profile;
    private final int k, bb;

    /** Every packet fed so far — the system is re-solved on {@link #trySolve} until success. */
    private V2Solver.Packet[] packets = new V2Solver.Packet[16];
    private int count;
    /**
     * Holds boxed Long ids, so a repeated id is rejected whatever its data.
     */
    private final HashSet<Long> seen = new HashSet<>();

    /** Systematic blocks delivered directly as their own packets. */
    private byte[][] systematic;
    private final WirehairTools.PeelRowParameters scratch = new WirehairTools.PeelRowParameters();
    private final int[] cols = new int[67];

    /** Result of the last solve attempt. */
    private int lastResult = 1;

    /** Solver counters from the last solve. */
    private V2Solver.Stats lastStats;
    private byte[] values; // solved values; null until solved

    public V2Decoder(final byte[] descriptor) {
        this(V2Profile.fromDescriptor(descriptor));
    }

    V2Decoder(final V2Profile profile) {
        this.profile = profile;
        this.k = profile.blockCount;
        this.bb = profile.blockBytes;
        this.systematic = new byte[k][];
    }

    /** Byte length of a packet on the wire: systematic blocks may be short (last partial). */
    public int packetBytes(final long id) {
        return (id >= 0 && id < k) ? profile.packetDataBytes((int) id) : bb;
    }

    /** Feeds a wire packet. True once the block set solves. Duplicate ids are ignored;
     *  ids below k are systematic rows.
     *  @throws IllegalArgumentException if the data length does not fit the packet id
     *  @throws IllegalStateException for a corrupt inconsistent packet set */
    @Override public synchronized boolean addPacket(final long packetId, final byte[] data, final int dataOff, final int dataLength) {
        // Ids are taken as unsigned 32-bit, matching V2Encoder, so negative inputs wrap to the
        // same ids.
        final long id = packetId & 0xffffffffL;
        // The length is checked even after solving, so malformed input always throws.
        final int expected = packetBytes(id);
        if (dataLength != expected) throw new IllegalArgumentException(
            "packet " + id + ": expected " + expected + " bytes, got " + dataLength);
        // Once solved, further packets are accepted but not stored.
        if (values != null) return true;

        if (!seen.add(id)) return false;
        // Every block is bb wide. A short final systematic packet is zero-padded here, matching
        // the padded row the encoder solved with.
        final byte[] block = new byte[bb];
        System.arraycopy(data, dataOff, block, 0, dataLength);
        if (id < k) systematic[(int) id] = block;
        if (count == packets.length) packets = Arrays.copyOf(packets, packets.length * 2);
        packets[count++] = new V2Solver.Packet(id, block, 0);
        // Fewer than k rows cannot determine k blocks, so the solver is skipped.
        if (count < k) return false; // need-more without a solve attempt

        return trySolve();
    }

    /** Solves once at least k packets are present; false while the set is not yet solvable.
     *  Throws on an inconsistent packet set. */
    public synchronized boolean trySolve() {
        if (values != null) return true;
        if (count < k) return false;
        // A fresh solver over all stored packets is used on each attempt. Nothing is kept from a
        // failed try.
        final V2Solver solver = new V2Solver(V2Precode.build(profile), bb);
        final byte[][] solved = new byte[1][];
        final int result = solver.solve(packets, count, solved);
        lastResult = result;
        lastStats = solver.stats;
        if (result == 2)
            throw new IllegalStateException("inconsistent packet set (corrupt packet data)");
        // values being non-null marks the solved state. packets is dropped because later calls
        // return early. Result 1 keeps the decoder open for more packets.
        if (result == 0) { values = solved[0]; packets = null; }
        return values != null;
    }

    /** @return packet byte length written */
    @Override public synchronized int recoverPacket(final long packetId, final byte[] out, final int offset) {
        final long id = packetId & 0xffffffffL;
        // Systematic ids go through recoverBlock so that the short final block keeps its real
        // length.
        if (id < k) return recoverBlock((int) id, out, offset);
        if (values == null) throw new IllegalStateException("not decoded");
        V2Solver.evaluatePacket(profile, values, bb, id, out, offset, scratch, cols);
        return bb;
    }

    /** Recover block {@code index} directly (it is its own packet). @return its byte length */
    @Override public synchronized int recoverBlock(final int index, final byte[] out, final int offset) {
        if (values == null) throw new IllegalStateException("not decoded");
        final int n = profile.packetDataBytes(index);
        final byte[] sys = systematic[index];
        // A block that arrived as its own packet is copied unchanged rather than re-evaluated.
        if (sys != null) {
            System.arraycopy(sys, 0, out, offset, n);
        } else if (n == bb) {
            V2Solver.evaluatePacket(profile, values, bb, index, out, offset, scratch, cols);
        } else {
            // Short final block: evaluate into a full-width buffer, then trim
            final byte[] tmp = new byte[bb];
            V2Solver.evaluatePacket(profile, values, bb, index, tmp, 0, scratch, cols);
            System.arraycopy(tmp, 0, out, offset, n);
        }
        return n;
    }

    @Override public void close() {}
}
