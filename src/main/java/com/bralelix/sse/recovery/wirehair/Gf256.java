/*
 * Builds GF(2^8) tables once in the static initializer and serves multiply, divide, inverse and
 * block multiply-accumulate from them. EXP holds powers of 2 reduced by 0x14D, and LOG maps each
 * non-zero value back to its exponent. MUL and DIV are 256x256 tables with row a at a << 8. The
 * block methods short-circuit factors 0 and 1 and hand plain XOR to BlockOps.
 */
package com.bralelix.sse.recovery.wirehair;

import java.util.Arrays;

/**
 * GF(2^8) arithmetic over the polynomial 0x14D, generated at runtime with an
 * exp/log construction: exp[] is extended so log(a)+log(b) never needs
 * reduction, plus a 256-entry log table and 64 KiB multiply/divide tables.
 */
abstract class Gf256 {

    private static final int[] EXP = new int[1024 + 1];
    private static final int[] LOG = new int[256];
    private static final byte[] MUL = new byte[256 * 256];
    private static final byte[] DIV = new byte[256 * 256];
    private static final int[] INV = new int[256];

    static {
        final int polynomial = 0x14D;
        // Sentinel log for zero. Any sum that involves it lands at 512 or above, where EXP is left
        // at 0. The largest such sum is 512 + 512 = 1024, which is why EXP has 1025 entries.
        LOG[0] = 512;
        EXP[0] = 1;

        for (int log = 1; log < 255; log++) {
            // Doubles the previous power and reduces on overflow. For example EXP[7] = 128 gives
            // 256, and 256 ^ 0x14D = 0x4D, so EXP[8] = 77.
            int next = EXP[log - 1] << 1;
            if (next >= 256) {
                next ^= polynomial;
            }
            EXP[log] = next;
            LOG[next] = log;
        }
        // The generator has order 255, so the powers wrap to 1. LOG[1] is then set to 255 rather
        // than 0, which gives a = 1 an inva of 0.
        EXP[255] = EXP[0];
        LOG[EXP[255]] = 255;

        // Repeats the cycle so that log(a) + log(b), at most 255 + 255 = 510, indexes EXP without
        // a mod-255 step.
        for (int log = 256; log < 510; log++) {
            EXP[log] = EXP[log % 255];
        }
        EXP[510] = 1;

        for (int a = 1; a < 256; a++) {
            final int loga = LOG[a];
            // 255 - log(a) is the log of a's inverse, so logb + inva gives b / a.
            final int inva = 255 - loga;
            final int rowBase = a << 8;
            for (int b = 1; b < 256; b++) {
                final int logb = LOG[b];
                MUL[rowBase + b] = (byte) EXP[logb + loga];
                DIV[rowBase + b] = (byte) EXP[logb + inva];
            }
        }

        // Row 0 of DIV is never filled, so INV[0] = div(1, 0) reads 0.
        for (int a = 0; a < 256; a++) {
            INV[a] = div(1, a);
        }
    }

    static int mul(int a, int b) {
        // Reads row b, column a. This equals a*b because multiplication commutes.
        return MUL[(a & 0xFF) | ((b & 0xFF) << 8)] & 0xFF;
    }

    static int div(int a, int b) {
        // Row b, column a holds a / b. For example, with b = 1 the row log is 255, inva is 0, and
        // the result is EXP[log a] = a.
        return DIV[(a & 0xFF) | ((b & 0xFF) << 8)] & 0xFF;
    }

    static int inv(int a) {
        return INV[a & 0xFF];
    }

    /**
     * v[vOff..vOff+len) ^= c * a[aOff..aOff+len).
     */
    static void mulAdd(byte[] v, int vOff, int c, byte[] a, int aOff, int len) {
        final int cc = c & 0xFF;
        // A factor of 0 adds nothing, and a factor of 1 is plain XOR, so both skip the table.
        if (cc == 0) {
            return;
        }
        if (cc == 1) {
            BlockOps.xor(v, vOff, a, aOff, len);
            return;
        }
        final int rowBase = cc << 8;
        for (int i = 0; i < len; i++) {
            // Masking the byte gives an index of 0..255 within row c.
            v[vOff + i] ^= MUL[(a[aOff + i] & 0xFF) + rowBase];
        }
    }

    /**
     * v[0..len) = c * v[0..len).
     */
    static void mulInPlace(byte[] v, int vOff, int c, int len) {
        final int cc = c & 0xFF;
        if (cc == 1) {
            return;
        }
        // A factor of 0 clears the range, and a factor of 1 returns earlier with the data
        // untouched.
        if (cc == 0) {
            Arrays.fill(v, vOff, vOff + len, (byte) 0);
            return;
        }
        final int rowBase = cc << 8;
        for (int i = 0; i < len; i++) {
            v[vOff + i] = MUL[(v[vOff + i] & 0xFF) + rowBase];
        }
    }

    static void xor(byte[] dst, int dstOff, byte[] src, int srcOff, int len) {
        BlockOps.xor(dst, dstOff, src, srcOff, len);
    }
}
