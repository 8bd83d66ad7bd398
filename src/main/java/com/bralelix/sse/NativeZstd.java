package com.bralelix.sse;

import java.io.Closeable;
import java.util.Arrays;

/**
 * JNI bridge to the libzstd bundled in the pwncenc native library. Availability is proven at
 * class load: the library must load and pass a 256 KiB compress/decompress round-trip, otherwise
 * the native path stays disabled.
 */
public abstract class NativeZstd {

    private static boolean loaded = false;
    private static final byte[] EMPTY;

    /**
     * True when the native library loaded AND its libzstd passed the 256 KiB round-trip. Any
     * throwable during loading or probing is swallowed.
     */
    public static boolean isNativeCodeAvailable() {
        return loaded;
    }

    static {
        boolean ok = false;
        try {
            System.loadLibrary("pwncenc");
            byte[] probe = new byte[1 << 18]; // 256 KiB, mildly compressible
            for (int i = 0; i < probe.length; i++) {
                // + binds tighter than &, so every byte is ((i*31)+(i>>7)) & 0x3f, in 0..63.
                probe[i] = (byte) ((i * 31) + (i >> 7) & 0x3f);
            }
            byte[] comp = compressNative(probe, 19, 0);
            byte[] dec = (comp != null) ? decompressNative(comp, probe.length) : null;
            // The output must also be smaller than the probe, so a result that merely returns its
            // input does not pass.
            ok = comp != null && dec != null && comp.length < probe.length && Arrays.equals(probe, dec);
        } catch (Throwable t) {
            ok = false; // no native code must stay invisible
        }
        // Written once during class initialization, which makes it visible to every thread without
        // volatile.
        loaded = ok;
        EMPTY = new byte[0];
    }

    /** One-shot frame compress. */
    private static native byte[] compressNative(byte[] src, int level, int windowlog);

    /** One-shot frame decompress into an output of the given size. */
    private static native byte[] decompressNative(byte[] src, int uncompressedSize);

    private static native long decompressStreamCreate();

    private static native void decompressStreamFree(long handle);

    /** Feeds src[off..off+len); returns decompressed bytes produced, status = {consumed,
     * frameComplete}; null on failure. */
    private static native byte[] decompressStreamUpdate(long handle, byte[] src, int off, int len, int[] status);

    /**
     * Streaming frame decompressor: {@link #update} feeds compressed input and returns the
     * produced decompressed bytes; {@link #lastConsumed} is the number of input bytes consumed by
     * the last call and {@link #frameComplete} whether the frame ended. {@link #close} frees the
     * native context.
     */
    public static final class StreamDecompressor implements Closeable {

        private long handle;
        /**
         * Overwritten by every update; lastConsumed and frameComplete describe only the most
         * recent call.
         */
        private final int[] status = new int[2];

        public StreamDecompressor() {
            // Zero means creation failed; throwing means every instance holds a live handle until
            // close.
            handle = decompressStreamCreate();
            if (handle == 0L) {
                throw new IllegalStateException("native zstd decompress-stream create failed");
            }
        }

        public byte[] update(byte[] src, int off, int len) {
            byte[] out = decompressStreamUpdate(handle, src, off, len, status);
            // A null result becomes an exception, so callers never receive null.
            if (out == null) {
                throw new IllegalStateException("native zstd decompress-stream update failed (corrupt frame?)");
            }
            return out;
        }

        public int lastConsumed() {
            return status[0];
        }

        public boolean frameComplete() {
            return status[1] != 0;
        }

        @Override
        public void close() {
            // Zeroing the handle makes close idempotent and prevents a second free.
            if (handle != 0L) {
                decompressStreamFree(handle);
                handle = 0L;
            }
        }

    }
}
