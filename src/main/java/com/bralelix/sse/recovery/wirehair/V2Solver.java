/*
 * Recovers the intermediate vector, one block of blockBytes bytes per column, from received
 * packets plus the precode's fixed rows. solve() is the entry point. It calls buildRows to gather
 * every row into shared compressed arrays, then peel to order the columns. It then projects the
 * peeled columns onto the inactive ones and reduces the leftover rows through Residual. Last, it
 * back-substitutes the peeled columns. The row fields and stats are overwritten on each solve
 * call, so an instance handles one attempt at a time. evaluatePacket is independent and rebuilds
 * one packet's block from a finished intermediate vector.
 */
package com.bralelix.sse.recovery.wirehair;

import java.util.Arrays;

/**
 * One-pass peel-first solver.
 *
 * <p>Rows of degree one are peeled first. When no such row is left, the live
 * column with the highest remaining degree is inactivated. The peeled columns
 * are then projected onto the inactive ones, the residual system over the
 * inactive columns is solved once, and the peeled columns are recovered by
 * back substitution.</p>
 *
 * <p>Intermediate vectors remain ordinary byte arrays on the full block
 * width. Residual bookkeeping uses binary column masks for the sparse rows and
 * dense GF(256) rows only for the heavy rows.</p>
 */
final class V2Solver {

    /**
     * Above this many inactive columns solve gives up with status 1 rather than allocate the dense
     * residual; at the limit pivotCoef alone needs 4096 * 4096 = 16,777,216 bytes.
     */
    private static final int MAX_INACTIVE = 4096;

    private final V2Profile prof;
    private final V2Precode sys;
    private final int k, s, d2, h, p, l, blockBytes;

    /**
     * Rows are stored compressed: row r lists its columns in rowCols[rowStart[r]] up to
     * rowCols[rowStart[r + 1]]. Its right-hand side is rowRhs[r] at rowRhsOff[r], or null for the
     * fixed rows, which then mean zero.
     */
    private int rowCount;
    private int[] rowStart;
    private int[] rowCols;
    private byte[][] rowRhs;
    private int[] rowRhsOff;
    final Stats stats = new Stats();

    /**
     * Timings are nanosecond spans for each phase of solve. blockXors and blockMulAdds count
     * whole-block operations, including those done inside Residual.
     */
    final static class Stats {
        long buildNs, peelNs, projectNs, residualNs, backSubNs;
        int packetRows;
        int peeledColumns;
        int inactivatedColumns;
        int residualRows;
        int residualRank;
        long blockXors;
        long blockMulAdds;
    }

    V2Solver(V2Precode sys, int blockBytes) {
        this.sys = sys;
        this.prof = sys.profile;
        this.blockBytes = blockBytes;
        k = sys.k; s = sys.s; d2 = sys.d2; h = sys.h; p = sys.p; l = sys.l;
        if (blockBytes <= 0) throw new IllegalArgumentException("blockBytes");
        // The product is taken in long so an oversized l * blockBytes cannot wrap to a small int
        // before the check. Later code relies on this and indexes the intermediate array with
        // plain int arithmetic.
        long alloc = (long)l * blockBytes;
        if (alloc > 2147483583L)
            throw new IllegalArgumentException(
                    "intermediate vector too large for one array: " + alloc);
    }

    /** Build packet rows and append them after the fixed static rows. */
    private void buildRows(Packet[] pk, int pr) {
        // Fixed staircase and dense rows come first and packet rows after them, so an index at or
        // above the fixed rows' count always has packet data.
        rowCount = s + d2 + pr;
        rowStart = new int[rowCount + 1];
        rowRhs = new byte[rowCount][];
        rowRhsOff = new int[rowCount];
        long total = 0L;
        for (int[] row : sys.staircaseRows) total += row.length;
        for (int[] row : sys.denseRows) total += row.length;
        // The buffer is refilled for every packet, so each packet's columns are copied out. The
        // total length must be known before rowCols can be sized in one allocation.
        int[] colBuf = new int[67];
        WirehairTools.PeelRowParameters rp = new WirehairTools.PeelRowParameters();
        int[] prLen = new int[pr];
        int[][] prCols = new int[pr][];
        for (int i = 0; i < pr; i++) {
            int n = V2PacketRows.row(prof, pk[i].id, rp, colBuf);
            if (n == 0) throw new IllegalStateException("packet row generation failed");
            prCols[i] = Arrays.copyOf(colBuf, n);
            prLen[i] = n;
            total += n;
        }
        // All the row references go into one int array, so their count must stay below the array
        // limit.
        if (total > 2147483631L) throw new IllegalStateException("too many row references");
        rowCols = new int[(int)total];

        int pos = 0;
        int ri = 0;
        for (int[] row : sys.staircaseRows) {
            rowStart[ri] = pos;
            System.arraycopy(row, 0, rowCols, pos, row.length);
            pos += row.length;
            ri++;
        }
        for (int[] row : sys.denseRows) {
            rowStart[ri] = pos;
            System.arraycopy(row, 0, rowCols, pos, row.length);
            pos += row.length;
            ri++;
        }
        for (int i = 0; i < pr; i++) {
            rowStart[ri] = pos;
            // Packet data is referenced in place, not copied, so the caller's buffers must stay
            // unchanged until solve returns.
            rowRhs[ri] = pk[i].data;
            rowRhsOff[ri] = pk[i].off;
            ri++;
            System.arraycopy(prCols[i], 0, rowCols, pos, prLen[i]);
            pos += prLen[i];
        }
        // The closing offset lets every row, including the last, be read as rowStart[r] up to
        // rowStart[r + 1].
        rowStart[ri] = pos;
        stats.packetRows = pr;
    }

    /**
     * Builds a packet's block as the XOR of the intermediate blocks of the columns its row lists.
     * The first block is copied and the rest are XORed onto it, so out needs no clearing first.
     */
    static void evaluatePacket(V2Profile profile, byte[] intermediate, int blockBytes,
            long packetId, byte[] out, int outOff,
            WirehairTools.PeelRowParameters parameters, int[] colBuf) {
        int n = V2PacketRows.row(profile, packetId, parameters, colBuf);
        System.arraycopy(intermediate, colBuf[0] * blockBytes, out, outOff, blockBytes);
        for (int i = 1; i < n; i++)
            Gf256.xor(out, outOff,
                    intermediate, colBuf[i] * blockBytes, blockBytes);
    }

    /** Exact degree-one peeler with maximum-degree inactivation. */
    private Peel peel() {
        int m = rowCount;
        // Counting sort transposes the rows into per-column row lists. After the prefix sum,
        // colCount[c] is where column c's rows start in colRows, and fill is the write cursor.
        int[] colCount = new int[l + 1];
        int nnz = rowStart[m];
        for (int t = 0; t < nnz; t++) colCount[rowCols[t] + 1]++;
        for (int c = 0; c < l; c++) colCount[c + 1] += colCount[c];
        int[] colRows = new int[rowStart[m]];
        int[] fill = Arrays.copyOf(colCount, l);
        for (int r = 0; r < m; r++) {
            for (int t = rowStart[r]; t < rowStart[r + 1]; t++) {
                int c = rowCols[t];
                colRows[fill[c]++] = r;
            }
        }
        int[] rowDeg = new int[m];
        // rowXor holds the XOR of a row's still-unresolved column indices. When rowDeg reaches
        // one, it is exactly the lone remaining column. For example, row {3, 5} after column 5
        // resolves gives 3 ^ 5 ^ 5 = 3.
        int[] rowXor = new int[m];
        int[] colDeg = new int[l];
        for (int r = 0; r < m; r++) {
            rowDeg[r] = rowStart[r + 1] - rowStart[r];
            int x = 0;
            for (int t = rowStart[r]; t < rowStart[r + 1]; t++) {
                int c = rowCols[t];
                x ^= c;
                colDeg[c]++;
            }
            rowXor[r] = x;
        }

        // Each column ends as either peeled, solved from one row, or inactive, solved in the
        // residual system; the loop runs until all l are resolved.
        byte[] state = new byte[l]; // 0 live, 1 peeled, 2 inactive
        boolean[] usedRow = new boolean[m];
        int[] rowForPeel = new int[l];
        int[] peelOrder = new int[l];
        int[] inactiveOrder = new int[l];
        int[] queue = new int[m];
        int qh = 0, qt = 0;
        for (int r = 0; r < m; r++) if (rowDeg[r] == 1) queue[qt++] = r;

        int peeled = 0, nPeel = 0, nInact = 0;
        while (peeled < l) {
            while (qh < qt && (usedRow[queue[qh]] || rowDeg[queue[qh]] != 1)) qh++;
            if (qh < qt) {
                int r = queue[qh++];
                int c = rowXor[r];
                // A row whose remaining column is already resolved is left unused and later joins
                // the residual rows.
                if (state[c] != 0) continue;
                usedRow[r] = true;
                rowForPeel[c] = r;
                state[c] = 1;
                peelOrder[nPeel++] = c;
                peeled++;
                // colDeg is only lowered for the columns of rows consumed by peeling. It serves as
                // the inactivation heuristic, not as an exact live count.
                for (int t = rowStart[r]; t < rowStart[r + 1]; t++) {
                    int cc = rowCols[t];
                    if (state[cc] == 0) colDeg[cc]--;
                }
                // Removing column c from every unused row that contains it may leave those rows
                // with one column, which then queue for peeling.
                for (int t = colCount[c]; t < colCount[c + 1]; t++) {
                    int rr = colRows[t];
                    if (usedRow[rr]) continue;
                    rowXor[rr] ^= c;
                    if (--rowDeg[rr] == 1) {
                        if (qt == queue.length) queue = Arrays.copyOf(queue, queue.length * 2);
                        queue[qt++] = rr;
                    }
                }
                continue;
            }

            // With no degree-one row left, the live column with the highest colDeg is inactivated.
            // On ties the lowest index wins because the comparison is strict.
            int best = -1, bestDeg = -1;
            for (int c = 0; c < l; c++) {
                if (state[c] == 0 && colDeg[c] > bestDeg) {
                    best = c;
                    bestDeg = colDeg[c];
                }
            }
            if (best < 0) break;
            state[best] = 2;
            inactiveOrder[nInact++] = best;
            peeled++;
            // An inactive column is treated as known while peeling, so it is removed from unused
            // rows just like a peeled one.
            for (int t = colCount[best]; t < colCount[best + 1]; t++) {
                int rr = colRows[t];
                if (usedRow[rr]) continue;
                rowXor[rr] ^= best;
                if (--rowDeg[rr] == 1) {
                    if (qt == queue.length) queue = Arrays.copyOf(queue, queue.length * 2);
                    queue[qt++] = rr;
                }
            }
        }
        Peel peel = new Peel();
        peel.peelOrder = peelOrder;
        peel.peelCount = nPeel;
        peel.inactiveOrder = inactiveOrder;
        peel.inactiveCount = nInact;
        peel.solveRow = rowForPeel;
        peel.usedRow = usedRow;
        return peel;
    }

    /**
     * Fill {@code out[0]} with the intermediate vector. Returns 0 on success,
     * 1 if decoder input is insufficient, and 2 for a singular or inconsistent
     * system.
     */
    int solve(Packet[] pk, int pr, byte[][] out) {
        // Fewer packets than k cannot determine the system, so status 1 asks for more input.
        if (pr < k) return 1;
        // The counters below are summed during this attempt, so they start again from zero.
        stats.residualRows = 0;
        stats.blockXors = stats.blockMulAdds = 0;
        long started = System.nanoTime();
        buildRows(pk, pr);
        long afterBuild = System.nanoTime();
        stats.buildNs = afterBuild - started;
        Peel peel = peel();
        long afterPeel = System.nanoTime();
        stats.peelNs = afterPeel - afterBuild;
        stats.peeledColumns = peel.peelCount;
        stats.inactivatedColumns = peel.inactiveCount;
        // A column left unresolved means peeling could not cover the system, which is reported as
        // singular.
        if (peel.peelCount + peel.inactiveCount != l)
            return 2;
        if (peel.inactiveCount > MAX_INACTIVE)
            return 1;

        final int BB = blockBytes;
        // W is the number of 64-bit words per inactive-column mask. For example, 100 inactive
        // columns give (100 + 63) >>> 6 = 2.
        final int W = (peel.inactiveCount + 63) >>> 6;
        int[] inactiveIndex = new int[l];
        Arrays.fill(inactiveIndex, -1);
        for (int i = 0; i < peel.inactiveCount; i++)
            inactiveIndex[peel.inactiveOrder[i]] = i;

        // After projection, y[c] for a peeled column holds its value without inactive
        // contributions. colMask[c] records which inactive values still have to be XORed in.
        byte[] y = new byte[l * BB];
        long[] colMask = new long[Math.max(l * W, 1)];
        long[] row = new long[Math.max(W, 1)];
        // Peel order guarantees that the other columns of the solving row are already inactive or
        // peeled earlier, so their y and colMask entries are ready.
        for (int t = 0; t < peel.peelCount; t++) {
            int col = peel.peelOrder[t];
            int r = peel.solveRow[col];
            int colOff = col * BB;
            Arrays.fill(row, 0L);
            // The fixed rows have a zero right-hand side, and y starts zeroed with each column
            // written once, so skipping the copy leaves zero.
            if (rowRhs[r] != null)
                System.arraycopy(rowRhs[r], rowRhsOff[r], y, colOff, BB);
            for (int e = rowStart[r]; e < rowStart[r + 1]; e++) {
                int v = rowCols[e];
                if (v == col) continue;
                int mi = inactiveIndex[v];
                if (mi >= 0) {
                    row[mi >>> 6] ^= 1L << (mi & 63);
                } else {
                    Gf256.xor(y, colOff, y, v * BB, BB);
                    stats.blockXors++;
                    int base = v * W;
                    for (int w = 0; w < W; w++) row[w] ^= colMask[base + w];
                }
            }
            // The finished mask is saved so later rows that reference this column can inherit it.
            int base = col * W;
            for (int w = 0; w < W; w++) colMask[base + w] = row[w];
        }
        long afterProject = System.nanoTime();
        stats.projectNs = afterProject - afterPeel;

        Residual res = new Residual(peel.inactiveCount, W, BB);
        byte[] rowRhsWork = new byte[BB];
        for (int r = 0; r < rowCount; r++) {
            // Only rows not consumed by peeling constrain the inactive columns. Each is rewritten
            // in inactive columns alone by substituting peeled columns' masks and partial values.
            if (peel.usedRow[r]) continue;
            stats.residualRows++;
            Arrays.fill(row, 0L);
            if (rowRhs[r] != null)
                System.arraycopy(rowRhs[r], rowRhsOff[r], rowRhsWork, 0, BB);
            else
                Arrays.fill(rowRhsWork, (byte)0);
            for (int e = rowStart[r]; e < rowStart[r + 1]; e++) {
                int v = rowCols[e];
                int mi = inactiveIndex[v];
                if (mi >= 0) {
                    row[mi >>> 6] ^= 1L << (mi & 63);
                } else {
                    int base = v * W;
                    for (int w = 0; w < W; w++) row[w] ^= colMask[base + w];
                    Gf256.xor(rowRhsWork, 0, y, v * BB, BB);
                    stats.blockXors++;
                }
            }
            // Binary rows must all be inserted before any GF(256) row, because insertBinary
            // rejects GF(256) pivots. A return of -1 means the row reduced to zero with a nonzero
            // right-hand side.
            if (res.insertBinary(row, rowRhsWork) < 0) return 2;
        }

        if (h > 0) {
            // Fold every non-inactive column into 256 - h accumulators once,
            // then build each heavy row from those accumulators.
            int toLoad = 256 - h;
            byte[] extraRhs = new byte[toLoad * BB];
            long[] extraCols = new long[Math.max(toLoad * W, 1)];
            // Column c goes to accumulator c mod (256 - h), since j advances for every column, but
            // only peeled columns are added. Each accumulator keeps both the XOR of partial values
            // and the XOR of masks.
            for (int c = 0, j = 0; c < l; c++) {
                if (inactiveIndex[c] < 0) {
                    Gf256.xor(extraRhs, j * BB, y, c * BB, BB);
                    stats.blockXors++;
                    int from = c * W, to = j * W;
                    for (int w = 0; w < W; w++) extraCols[to + w] ^= colMask[from + w];
                }
                if (++j == toLoad) j = 0;
            }
            byte[] coeffs = new byte[Math.max(peel.inactiveCount, 1)];
            for (int hi = 0; hi < h; hi++) {
                Arrays.fill(coeffs, (byte)0);
                Arrays.fill(rowRhsWork, (byte)0);
                for (int i = 0; i < peel.inactiveCount; i++)
                    coeffs[i] = (byte)sys.heavyCoefficient(hi, peel.inactiveOrder[i]);
                for (int j = 0; j < toLoad; j++) {
                    // The expression parses as (h + j) ^ hi. Since hi < h <= h + j <= 255, the XOR
                    // is never zero, so the inverse always exists. For example, h = 2, hi = 1, j =
                    // 0 gives inv(3).
                    int coeff = Gf256.inv(h + j ^ hi);
                    Gf256.mulAdd(rowRhsWork, 0, coeff, extraRhs, j * BB, BB);
                    stats.blockMulAdds++;
                    int base = j * W;
                    for (int w = 0; w < W; w++) {
                        long bits = extraCols[base + w];
                        while (bits != 0) {
                            int bit = (w << 6) + Long.numberOfTrailingZeros(bits);
                            coeffs[bit] ^= (byte)coeff;
                            bits &= bits - 1;
                        }
                    }
                }
                if (res.insertGf256(coeffs, rowRhsWork) < 0) return 2;
            }
        }
        stats.residualRank = res.rank;
        stats.blockXors += res.blockXors;
        stats.blockMulAdds += res.blockMulAdds;
        long afterResidual = System.nanoTime();
        stats.residualNs = afterResidual - afterProject;
        // A consistent but underdetermined residual means more packets are needed, not that the
        // data is wrong.
        if (res.rank < peel.inactiveCount) return 1;
        res.solve();
        byte[] solved = res.pivotRhs;
        // Solved inactive values are placed at their columns so back substitution can read every
        // column from y.
        for (int i = 0; i < peel.inactiveCount; i++)
            System.arraycopy(solved, i * BB, y, peel.inactiveOrder[i] * BB, BB);

        // Back substitution repeats the projection walk but with the full row. Each peeled column
        // is rebuilt from its row's right-hand side plus columns that are already final,
        // overwriting the partial value.
        for (int t = 0; t < peel.peelCount; t++) {
            int col = peel.peelOrder[t];
            int r = peel.solveRow[col];
            int colOff = col * BB;
            if (rowRhs[r] != null)
                System.arraycopy(rowRhs[r], rowRhsOff[r], y, colOff, BB);
            else
                Arrays.fill(y, colOff, colOff + BB, (byte)0);
            for (int e = rowStart[r]; e < rowStart[r + 1]; e++) {
                int v = rowCols[e];
                if (v != col) {
                    Gf256.xor(y, colOff, y, v * BB, BB);
                    stats.blockXors++;
                }
            }
        }
        stats.backSubNs = System.nanoTime() - afterResidual;
        out[0] = y;
        return 0;
    }

    /** A received packet: its id and its block data at an offset. */
    static final class Packet {
        final long id;
        final byte[] data;
        final int off;
        Packet(long id, byte[] data, int off) { this.id = id; this.data = data; this.off = off; }
    }

    /**
     * solveRow is indexed by column and gives the row that peeled it. usedRow marks rows consumed
     * by peeling, which the residual phase skips.
     */
    private static final class Peel {
        int[] peelOrder, inactiveOrder, solveRow;
        int peelCount, inactiveCount;
        boolean[] usedRow;
    }

    /** Mixed sparse residual elimination. */
    private final class Residual {
        /**
         * r is the number of inactive columns. Pivots are stored by their leading column, so each
         * slot holds at most one row, and a stored row has no entries left of its slot.
         */
        final int r, words, bb;
        final long[] pivotBits;
        final byte[] pivotCoef;
        final byte[] pivotRhs;
        final byte[] kind; // 0 empty, 1 binary, 2 GF256
        int rank;
        long blockXors;
        long blockMulAdds;
        Residual(int r, int words, int bb) {
            this.r = r;
            this.words = words;
            this.bb = bb;
            kind = new byte[Math.max(r, 1)];
            pivotBits = new long[Math.max(r * words, 1)];
            pivotCoef = new byte[Math.max(r * r, 1)];
            pivotRhs = new byte[Math.max(r * bb, 1)];
        }

        /**
         * Returns 1 for a new pivot, 0 for a redundant consistent row and -1 for a contradiction.
         * work and rhs are reduced in place while set bits are cleared from the lowest column
         * upward.
         */
        int insertBinary(long[] work, byte[] rhs) {
            for (int w = 0; w < words; w++) {
                long bits = work[w];
                while (bits != 0) {
                    int col = (w << 6) + Long.numberOfTrailingZeros(bits);
                    byte type = kind[col];
                    if (type == 1) {
                        int from = col * words;
                        // XOR starts at word w because a pivot has no bits before its column. bits
                        // is reread because the XOR clears the current bit and may set higher
                        // ones.
                        for (int ww = w; ww < words; ww++) work[ww] ^= pivotBits[from + ww];
                        Gf256.xor(rhs, 0, pivotRhs, col * bb, bb);
                        blockXors++;
                        bits = work[w];
                    } else if (type == 2) {
                        throw new IllegalStateException("binary row after GF(256) pivots");
                    } else {
                        int from = col * words;
                        // A new binary pivot has leading coefficient one implicitly, so no
                        // normalisation is needed.
                        for (int ww = w; ww < words; ww++) pivotBits[from + ww] = work[ww];
                        System.arraycopy(rhs, 0, pivotRhs, col * bb, bb);
                        kind[col] = 1;
                        rank++;
                        return 1;
                    }
                }
            }
            return BlockOps.isZero(rhs, 0, bb) ? 0 : -1;
        }

        /**
         * Each nonzero entry is cancelled using the pivot in its column, scanning left to right.
         * If that column has no pivot, the row is scaled so its leading coefficient becomes one
         * and is stored there. The return codes match insertBinary.
         */
        int insertGf256(byte[] a, byte[] rhs) {
            for (int col = 0; col < r; col++) {
                int coeff = a[col] & 255;
                if (coeff == 0) continue;
                byte type = kind[col];
                // A binary pivot's entries are all one, so adding coeff times the pivot XORs coeff
                // into each of its set positions, clearing a[col] too.
                if (type == 1) {
                    int from = col * words;
                    for (int w = col >>> 6; w < words; w++) {
                        long bits = pivotBits[from + w];
                        while (bits != 0) {
                            int bit = (w << 6) + Long.numberOfTrailingZeros(bits);
                            a[bit] ^= (byte)coeff;
                            bits &= bits - 1;
                        }
                    }
                    Gf256.mulAdd(rhs, 0, coeff, pivotRhs, col * bb, bb);
                } else if (type == 2) {
                    // GF(256) pivots are stored with a one in their own column, so this
                    // subtraction zeroes a[col].
                    int from = col * r;
                    for (int j = col; j < r; j++) {
                        int c = pivotCoef[from + j] & 255;
                        if (c != 0) a[j] ^= (byte)Gf256.mul(c, coeff);
                    }
                    Gf256.mulAdd(rhs, 0, coeff, pivotRhs, col * bb, bb);
                } else {
                    coeff = Gf256.inv(coeff);
                    int from = col * r;
                    for (int j = col; j < r; j++) {
                        int c = a[j] & 255;
                        pivotCoef[from + j] = (byte)(c == 0 ? 0 : Gf256.mul(c, coeff));
                    }
                    Gf256.mulInPlace(rhs, 0, coeff, bb);
                    System.arraycopy(rhs, 0, pivotRhs, col * bb, bb);
                    kind[col] = 2;
                    rank++;
                    return 1;
                }
                // Counted only when an existing pivot was applied, since storing a new pivot
                // returns earlier.
                blockMulAdds++;
            }
            return BlockOps.isZero(rhs, 0, bb) ? 0 : -1;
        }

        void solve() {
            // Each pivot row only references its own and later columns, so
            // substituting from the last column upwards needs no further
            // elimination.
            for (int col = r - 1; col >= 0; col--) {
                int y = col * bb;
                if (kind[col] == 1) {
                    int from = col * words;
                    for (int w = col >>> 6; w < words; w++) {
                        long bits = pivotBits[from + w];
                        // The mask drops bits 0 through col of the pivot's first word. For
                        // example, col = 3 gives (2 << 3) - 1 = 15. For col & 63 = 63, the shift
                        // gives zero, so the whole word is cleared.
                        if (w == col >>> 6) bits &= ~((2L << (col & 63)) - 1L);
                        while (bits != 0) {
                            int v = (w << 6) + Long.numberOfTrailingZeros(bits);
                            Gf256.xor(pivotRhs, y, pivotRhs, v * bb, bb);
                            blockXors++;
                            bits &= bits - 1;
                        }
                    }
                } else {
                    // The leading coefficient is one, so subtracting the later solved values
                    // scaled by the row's coefficients leaves this column's value. This relies on
                    // full rank, which solve checks first.
                    int from = col * r;
                    for (int v = col + 1; v < r; v++) {
                        int coeff = pivotCoef[from + v] & 255;
                        if (coeff == 0) continue;
                        Gf256.mulAdd(pivotRhs, y, coeff, pivotRhs, v * bb, bb);
                        blockMulAdds++;
                    }
                }
            }
        }
    }

}
