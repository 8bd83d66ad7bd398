package com.bralelix.sse.recovery.wirehair;

/**
 * WirehairV2 encoder.
 *
 * <p>Packet identity ({@code X}):
 * <ul>
 *   <li>{@code X < k}: the systematic packet is the block itself (last block may be short).</li>
 *   <li>{@code X >= k}: a parity packet evaluated from the solved values.</li>
 * </ul>
 *
 * <p>Attempt selection: if the system for attempt 0 does not solve, the first attempt whose
 * system solves is selected. The attempt is carried in the descriptor.
 */
public final class V2Encoder implements AutoCloseable {

    private final V2Profile profile;
    /**
     * The message is kept by reference, not copied. Systematic packets are read from it on each
     * encode, so it must stay unchanged while the encoder is used.
     */
    private final byte[] message;
    private final int messageOff;

    /** Solved values from the encoding solve. */
    private final byte[] values;

    /** Solver counters from the encoding solve. */
    final V2Solver.Stats stats;
    /** Scratch for generating recovery packets on demand. */
    private final WirehairTools.PeelRowParameters scratch = new WirehairTools.PeelRowParameters();
    private final int[] cols = new int[67];

    private V2Encoder(final V2Profile profile, final byte[] message, final int messageOff,
                      final byte[] values, final V2Solver.Stats stats) {
        this.profile = profile;
        this.message = message;
        this.messageOff = messageOff;
        this.values = values;
        this.stats = stats;
    }

    /**
     * Encodes a message with automatic attempt selection: the first of 0..255 whose system
     * solves.
     */
    public static V2Encoder create(final byte[] message, final int offset, final long length,
                                   final int blockBytes) {
        return create(message, offset, length, blockBytes, -1);
    }

    /** Encodes with a fixed descriptor attempt; a negative attempt selects one automatically. */
    public static V2Encoder create(final byte[] message, final int offset, final long length,
                                   final int blockBytes, final int forcedAttempt) {
        if (message == null) throw new IllegalArgumentException("message");
        // offset + length is a long sum, so a huge length cannot overflow past the check.
        if (length <= 0 || offset < 0 || offset + length > message.length) throw new IllegalArgumentException("message range");

        // An automatic attempt starts at 0. A forced one is used as given.
        V2Profile profile = V2Profile.of(length, blockBytes, forcedAttempt < 0 ? 0 : forcedAttempt);
        final int k = profile.blockCount;
        final V2Solver.Packet[] packets = new V2Solver.Packet[k];
        // The solver reads bb bytes per row, so the tail is copied into a zero-padded block. For
        // 7777 bytes at 100 per block, 77 tail bytes are followed by 23 zeros.
        final int tailBytes = (int) (length % blockBytes);
        final byte[] tail = tailBytes != 0 ? new byte[blockBytes] : null;
        if (tail != null)
            System.arraycopy(message, offset + (k - 1) * blockBytes, tail, 0, tailBytes);

        for (int id = 0; id < k; ++id) {
            packets[id] = (tail != null && id == k - 1)
                ? new V2Solver.Packet(id, tail, 0)
                : new V2Solver.Packet(id, message, offset + id * blockBytes);
        }

        final byte[][] solved = new byte[1][];
        V2Solver solver = new V2Solver(V2Precode.build(profile), blockBytes);
        final int rc = solver.solve(packets, k, solved);
        if (rc != 0) {
            // A forced attempt comes from an existing descriptor, so substituting another attempt
            // would mismatch the decoder.
            if (forcedAttempt >= 0)
                throw new IllegalStateException("descriptor attempt " + forcedAttempt + " is not solvable (" + rc + ")");
            // Attempt 0 did not solve: pick the first solvable attempt and solve again
            final int attempt = selectAttempt(profile, k);
            if (attempt < 0) throw new IllegalStateException("no solvable seed attempt");
            // Attempt 0 already failed on the real data, so a probe returning 0 means probe and
            // solve disagree.
            if (attempt == 0) throw new IllegalStateException("probe/solve disagreement at attempt 0");
            profile = profile.withAttempt(attempt);
            solver = new V2Solver(V2Precode.build(profile), blockBytes);
            final int selectedRc = solver.solve(packets, k, solved);
            if (selectedRc != 0) throw new IllegalStateException("selected attempt failed to solve (" + selectedRc + ")");
        }
        return new V2Encoder(profile, message, offset, solved[0], solver.stats);
    }

    /** Probes attempts on a one-byte placeholder system; returns the first attempt that
     *  solves, or -1 if none does or a solve fails otherwise. */
    static int selectAttempt(final V2Profile profile, final int k) {
        // All rows share one placeholder byte. The probe only looks at the solve result code,
        // never the values.
        final byte[] inputs = new byte[1];
        final V2Solver.Packet[] packets = new V2Solver.Packet[k];
        for (int id = 0; id < k; ++id) packets[id] = new V2Solver.Packet(id, inputs, 0);
        int attempt = 0;
        final byte[][] solved = new byte[1][];
        for (; attempt < 256; ++attempt) {
            final V2Profile candidate = profile.withAttempt(attempt);
            final V2Solver candidateSolver = new V2Solver(V2Precode.build(candidate), 1);
            final int result = candidateSolver.solve(packets, k, solved);
            if (result == 0) return attempt;
            // Result 1 means this attempt is not solvable, so the next one is tried. Any other
            // nonzero result aborts with -1.
            if (result != 1) return -1;
        }
        return -1;
    }

    public int blockCount() { return profile.blockCount; }

    /** The descriptor of the profile chosen for this message, needed to create a decoder. */
    public byte[] descriptor() { return profile.toDescriptor(); }

    /** Encode packet {@code id} → byte length. Systematic ids (< k) copy the source block;
     *  recovery ids (≥ k) are evaluated from the solved values.
     *  @return bytes written (the last systematic block may be short) */
    public synchronized int encode(final long id, final byte[] out, final int offset) {
        // Ids are unsigned 32-bit, matching V2Decoder, so both sides map an id to the same row.
        final long packetId = id & 0xffffffffL;
        final V2Profile profile = this.profile;
        final int bb = profile.blockBytes;
        if (packetId < profile.blockCount) {
            final int block = (int) packetId;
            final int n = profile.packetDataBytes(block);
            // Systematic packets come straight from the caller's message, so the last one returns
            // only packetDataBytes bytes.
            System.arraycopy(message, messageOff + block * bb, out, offset, n);
            return n;
        }
        V2Solver.evaluatePacket(profile, values, bb, packetId, out, offset, scratch, cols);
        return bb;
    }

    /** Nothing to release. */
    @Override public void close() {}
}
