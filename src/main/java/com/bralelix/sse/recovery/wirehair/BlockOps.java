/*
 * Provides XOR and all-zero checks over byte ranges, sending every call through one implementation
 * chosen during class initialization. pick tries two sibling class names in order, and probe loads
 * each by reflection and runs a fixed 24-byte self-test of xor, an offset xorSet and isZero. The
 * first candidate that passes is used; otherwise the byte-loop ByteImpl is used. Only xor and
 * isZero are exposed as static entry points.
 */
package com.bralelix.sse.recovery.wirehair;

/**
 * Bulk byte operations for the fountain coder: a plain loop and optional
 * word-based variants. One implementation is selected at startup and
 * <em>verified</em> before first use; if no candidate passes, the byte loop
 * is kept.
 */
abstract class BlockOps {

    private static final Impl IMPL = pick();
    private static final boolean WORD_PATH = !(IMPL instanceof ByteImpl);

    /**
     * Contract as checked by probe: xor does dst ^= src over len bytes, xorSet writes a ^ b into
     * dst without reading dst, and isZero is true only when every byte in the range is zero.
     */
    interface Impl {
        void xor(byte[] dst, int dstOff, byte[] src, int srcOff, int len);

        void xorSet(byte[] dst, int dstOff, byte[] a, int aOff, byte[] b, int bOff, int len);

        boolean isZero(byte[] data, int off, int len);
    }

    private static Impl pick() {
        for (String name : new String[]{"WordBlockOps", "UnsafeBlockOps"}) {
            // The sibling name is built by swapping the simple name, so "WordBlockOps" becomes the
            // same package's WordBlockOps class.
            Impl candidate = probe(BlockOps.class.getName().replace("BlockOps", name));
            if (candidate != null) {
                return candidate;
            }
        }
        return new ByteImpl();
    }

    private static Impl probe(String className) {
        try {
            Impl candidate = (Impl) Class.forName(className).getDeclaredConstructor().newInstance();
            byte[] a = new byte[24];
            byte[] b = new byte[24];
            // a[0] is 1, so a is known to be non-zero, which the isZero check below relies on.
            for (int i = 0; i < a.length; i++) {
                a[i] = (byte) (i * 7 + 1);
                b[i] = (byte) (i * 13 + 5);
            }
            byte[] dst = a.clone();
            candidate.xor(dst, 0, b, 0, dst.length);
            for (int i = 0; i < dst.length; i++) {
                if (dst[i] != (byte) (a[i] ^ b[i])) {
                    return null;
                }
            }
            // Offsets 1, 2 and 3 all differ, so an implementation that mishandles any offset
            // fails. The largest read is b[3 + 19] = b[22], which stays inside 24 bytes.
            candidate.xorSet(dst, 1, a, 2, b, 3, 20);
            for (int i = 0; i < 20; i++) {
                if (dst[1 + i] != (byte) (a[2 + i] ^ b[3 + i])) {
                    return null;
                }
            }
            // Checks both directions: a non-zero array must report false and a fresh all-zero
            // array must report true.
            if (candidate.isZero(a, 0, a.length) || !candidate.isZero(new byte[24], 0, 24)) {
                return null;
            }
            return candidate;
        } catch (Throwable t) {
            return null;
        }
    }

    static boolean isZero(byte[] data, int off, int len) {
        return IMPL.isZero(data, off, len);
    }

    static void xor(byte[] dst, int dstOff, byte[] src, int srcOff, int len) {
        IMPL.xor(dst, dstOff, src, srcOff, len);
    }

    static final class ByteImpl implements Impl {
        @Override
        public void xor(byte[] dst, int dstOff, byte[] src, int srcOff, int len) {
            for (int i = 0; i < len; i++) {
                dst[dstOff + i] ^= src[srcOff + i];
            }
        }

        @Override
        public void xorSet(byte[] dst, int dstOff, byte[] a, int aOff, byte[] b, int bOff, int len) {
            for (int i = 0; i < len; i++) {
                dst[dstOff + i] = (byte) (a[aOff + i] ^ b[bOff + i]);
            }
        }

        @Override
        public boolean isZero(byte[] data, int off, int len) {
            for (int i = 0; i < len; i++) {
                if (data[off + i] != 0) {
                    return false;
                }
            }
            return true;
        }
    }
}
