package com.bralelix.sse.recovery.wirehair;

/** Computes the column indices of a WirehairV2 packet row; mix columns are offset by the block count. */
abstract class V2PacketRows {
    static int row(final V2Profile profile, final long packetId,
                   final WirehairTools.PeelRowParameters params, final int[] cols) {
        params.initialize(packetId & 0xffffffffL, profile.packetPeelSeed & 0xffffffffL,
                          profile.blockCount, profile.precodeCount);
        int n = params.sourceColumns(profile.blockCount, profile.sourcePrime, cols, 0);
        final int mix = params.mixColumns(profile.precodeCount, profile.precodePrime, cols, n);
        while (n < mix) cols[n++] += profile.blockCount;
        return mix;
    }
}
