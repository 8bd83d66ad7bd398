/*
 * Builds the staircase and dense rows of a sparse precode over a profile's source blocks, drawing
 * every choice from one random stream seeded by the profile's precode seed and block count. build
 * first picks distinct dense targets for each block. It then lays those targets into per-row
 * arrays that end with the staircase diagonal. Finally it derives twelve dense rows by shuffling
 * and toggling a shared marker array, and heavyCoefficient supplies field coefficients indexed by
 * dense and heavy position.
 */
package com.bralelix.sse.recovery.wirehair;

/**
 * Explicit sparse precode over exported source packet rows, after Wirehair V2's
 * staircase and random-mixing structure. The sparse seeds live in {@link V2Profile}.
 */
final class V2Precode {

    final V2Profile profile;
    // block count, dense count, dense degree, heavy count, precode count, total count
    final int k;
    final int s;
    final int d2;
    final int h;
    final int p;
    final int l;
    /**
     * One array per dense row: the indices of the blocks that hit it in ascending order, then the
     * staircase columns n + row - 1 (except for row 0) and n + row.
     */
    final int[][] staircaseRows;
    final int[][] denseRows;

    private V2Precode(V2Profile profile, int[][] staircase, int[][] dense) {
        this.profile = profile;
        this.k = profile.blockCount;
        this.s = profile.denseCount;
        // Twelve matches the dense rows build emits: one base row plus six and five toggled rows.
        this.d2 = 12;
        this.h = 12;
        this.p = profile.precodeCount;
        this.l = k + p;
        this.staircaseRows = staircase;
        this.denseRows = dense;
    }

    static V2Precode build(V2Profile profile) {
        int n = profile.blockCount;
        int m = profile.denseCount;
        int staircaseWeight = profile.sourceHits;
        // Every block needs at least one dense target, and the 24 extra rows must keep the column
        // domain within 16 bits.
        if (m == 0 || (long) n + m + 24 > 65535) {
            throw new IllegalStateException("span");
        }
        int b = n + m;
        // Columns a dense row may mark: blocks, staircase rows and twelve more.
        int rows = b + 12;
        // One random stream drives both the sparse hits and the dense rows.
        PcgRandom random = new PcgRandom(profile.precodeSeed, n & 0xFFFFFFFFL);

        // Build the block-to-dense rows in one pass over the blocks so each
        // block's distinct dense targets are chosen from a scratch array.
        int[] denseSize = new int[m];
        // Capping at m keeps distinct targets possible; with m = 1 and sourceHits 2 only one hit
        // is drawn, otherwise the loop below could never finish.
        int staircaseHits = Math.min(staircaseWeight, m);
        int[] targets = new int[n * staircaseHits];
        int[] used = new int[Math.max(8, staircaseHits)];
        for (int source = 0; source < n; source++) {
            int filled = 0;
            while (filled < staircaseHits) {
                int target = WirehairTools.uniformBelow(random, m);
                boolean duplicate = false;
                for (int t = 0; t < filled; t++) {
                    if (used[t] == target) { duplicate = true; break; }
                }
                if (duplicate) {
                    continue;
                }
                used[filled++] = target;
                // filled was already incremented, so the slot is filled - 1 within this block's
                // stretch of the flat array.
                targets[source * staircaseHits + filled - 1] = target;
                denseSize[target]++;
            }
        }
        int[][] staircaseRows = new int[m][];
        for (int row = 0; row < m; row++) {
            // Row 0 needs one extra slot for its own diagonal column, and later rows need two.
            staircaseRows[row] = new int[denseSize[row] + (row > 0 ? 2 : 1)];
        }
        int[] fill = new int[m];
        // Blocks are visited in ascending order, so each row's block list comes out sorted.
        for (int source = 0; source < n; source++) {
            for (int t = 0; t < staircaseHits; t++) {
                int row = targets[source * staircaseHits + t];
                staircaseRows[row][fill[row]++] = source;
            }
        }
        for (int row = 0; row < m; row++) {
            if (row > 0) {
                // With n = 100, row 0 ends with column 100 and row 3 ends with 102 and 103.
                staircaseRows[row][fill[row]++] = n + row - 1;
            }
            staircaseRows[row][fill[row]++] = n + row;
        }

        int[][] denseRows = new int[12][];
        // This is half the columns rounded up; for b = 119, rows = 131 and bm = 66.
        int bm = (b + 13) >>> 1;
        int[] deck = new int[rows];
        byte[] marked = new byte[rows];
        int rowIndex = 0;
        WirehairTools.unbiasedShuffleDeck(random, deck, rows);
        for (int index = 0; index < bm; index++) {
            marked[deck[index]] = 1;
        }
        denseRows[rowIndex++] = emitRow(marked, rows);
        int[] cliqueGroups = {6, 5};
        for (int group : cliqueGroups) {
            WirehairTools.unbiasedShuffleDeck(random, deck, rows);
            for (int index = 0; index < group; index++) {
                // In the first group deck[index] is marked and deck[bm + index] is not, so each
                // step swaps one column in and one out and keeps the weight at bm; after the
                // second reshuffle the weight can move by two.
                marked[deck[index]] ^= 1;
                marked[deck[bm + index]] ^= 1;
                denseRows[rowIndex++] = emitRow(marked, rows);
            }
        }
        return new V2Precode(profile, staircaseRows, denseRows);
    }

    /**
     * Counts marked columns, then collects them in ascending order; marked is left as is, so each
     * later row builds on the previous one.
     */
    private static int[] emitRow(byte[] marked, int rows) {
        int weight = 0;
        for (int index = 0; index < rows; index++) {
            if (marked[index] != 0) {
                weight++;
            }
        }
        int[] row = new int[weight];
        int next = 0;
        for (int index = 0; index < rows; index++) {
            if (marked[index] != 0) {
                row[next++] = index;
            }
        }
        return row;
    }

    int heavyCoefficient(int denseIndex, int heavyIndex) {
        // For heavyIndex 250 the offset is 12 + 250 % 244 = 18, so denseIndex 3 gives
        // Gf256.inv(17).
        int offset = h + (heavyIndex % (256 - h));
        return Gf256.inv(denseIndex ^ offset);
    }
}
