/*
 * Loads the native codec once, in the static initializer, and decides whether callers may use it.
 * After init succeeds, selfTest encodes a seeded random message with both the native encoder and
 * the Java V2Encoder, compares descriptors and packets, then decodes reference packets natively.
 * Only if that passes does directSelfTest exercise the direct-buffer functions. Native encoders
 * and decoders are long handles, where 0 means failure and the code is left in the one-element
 * result array; each handle must be passed to free.
 */
package com.bralelix.sse.recovery.wirehair;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

/**
 * JNI bridge to the native Wirehair codec in {@code libpwncenc}. The library is only reported
 * available when its output matches the Java V2 implementation; the direct-buffer functions
 * are checked separately.
 */
public abstract class NativeWirehair {

    /**
     * True only when the library loaded, init returned 0 and selfTest passed; fixed for the life
     * of the class.
     */
    private static final boolean loaded;
    /**
     * Initialized before the static block runs, so selfTest can overwrite it with the specific
     * failure and the catch with the thrown error.
     */
    private static String loadNote = "";

    static native int init();
    static native long encoderCreate(byte[] message, int offset, long length,
                                     int blockBytes, byte[] outDescriptor, int[] outResult);
    static native int encode(long encoder, long packetId, byte[] out, int outOff);
    static native void free(long encoder);
    static native long decoderCreate(byte[] descriptor, int[] outResult);
    static native int decode(long decoder, long packetId, byte[] data, int dataOff, int length);
    static native long recover(long decoder, byte[] out, int outOff);
    static native String resultString(int result);

    static {
        boolean isLoaded = false;
        try {
            System.loadLibrary("pwncenc");
            if (init() != 0) throw new IllegalStateException("wirehair_init failed");
            isLoaded = selfTest();
            if (!isLoaded) loadNote = "native/Java packet mismatch";
        } catch (final Throwable t) {
            loadNote = String.valueOf(t);
        }
        loaded = isLoaded;

        boolean directAvailable = false;
        if (isLoaded) {
            // Skipped when the array path failed; any error here just leaves direct false.
            try { directAvailable = directSelfTest(); } catch (final Throwable ignored) {}
        }
        // Assigned here although declared further down; Java permits this assignment to a static
        // final from a static block.
        direct = directAvailable;
    }

    public static boolean isAvailable() { return loaded; }
    static String describe(final int result) {
        // Falls back to a plain message when the native lookup throws, for example when the
        // library never loaded.
        try { return resultString(result); } catch (final Throwable t) { return "WirehairV2 result " + result; }
    }

    /**
     * Checks the native codec against the Java reference: same descriptor, identical packets,
     * and a native decode of reference packets that recovers the original message.
     */
    private static boolean selfTest() {
        final byte[] message = new byte[7777];
        new Random(77L).nextBytes(message);
        final long length = message.length;

        // Same message and 100-byte blocks on both sides, so descriptors and packets are directly
        // comparable.
        final V2Encoder reference = V2Encoder.create(message, 0, length, 100);
        final byte[] descriptor = new byte[32];
        final int[] result = new int[1];
        final long nativeEncoder = encoderCreate(message, 0, length, 100, descriptor, result);
        if (nativeEncoder == 0) { loadNote = "encoderCreate: " + describe(result[0]); return false; }
        long nativeDecoder = 0;
        try {
            if (!Arrays.equals(descriptor, reference.descriptor())) {
                loadNote = "descriptor differs";
                return false;
            }
            // The first k + 40 packet ids must match the Java reference byte for byte
            final int k = reference.blockCount();
            // 7777 is not a multiple of 100, so the last systematic packet is 77 bytes; comparing
            // only the returned lengths keeps stale buffer bytes out of the check.
            final byte[] nativePacket = new byte[100], javaPacket = new byte[100];
            for (long id = 0; id < k + 40; ++id) {
                final int nativeLength = encode(nativeEncoder, id, nativePacket, 0);
                final int javaLength = reference.encode(id, javaPacket, 0);
                if (nativeLength != javaLength || !Arrays.equals(Arrays.copyOf(nativePacket, nativeLength), Arrays.copyOf(javaPacket, javaLength))) {
                    loadNote = "packet " + id + " differs";
                    return false;
                }
            }

            nativeDecoder = decoderCreate(descriptor, result);
            if (nativeDecoder == 0) { loadNote = "decoderCreate: " + describe(result[0]); return false; }
            int decodeResult = 1;
            // Ids 0 to 2 are withheld, so recovery must rebuild those systematic blocks from
            // parity. decode returns 1 while it needs more packets and 0 when solved; any other
            // value is an error, and the loop stops on the first non-1.
            for (long id = 3; decodeResult == 1 && id < k + 40; ++id)
                decodeResult = decode(nativeDecoder, id, javaPacket, 0, reference.encode(id, javaPacket, 0));
            if (decodeResult != 0) { loadNote = "decode: " + describe(decodeResult); return false; }

            final byte[] out = new byte[message.length];
            if (recover(nativeDecoder, out, 0) != length || !Arrays.equals(out, message)) {
                loadNote = "recover mismatch";
                return false;
            }
            return true;
        } finally {
            // nativeEncoder is non-zero here because the earlier failure returns before the try;
            // the decoder may still be 0 if its creation failed.
            free(nativeEncoder);
            if (nativeDecoder != 0) free(nativeDecoder);
        }
    }

    // -----------------------------------------------------------------------------------------
    // Direct-buffer variants
    // -----------------------------------------------------------------------------------------

    private static final boolean direct;

    static native ByteBuffer allocDirect(long length);
    static native void freeDirect(ByteBuffer buffer);
    static native long encoderCreateDirect(ByteBuffer message, int offset, long length,
                                           int blockBytes, byte[] outDescriptor, int[] outResult);
    static native long encoderCreateProfile(byte[] message, int offset, byte[] descriptor, int[] outResult);
    static native long encoderCreateProfileDirect(ByteBuffer message, int offset, byte[] descriptor, int[] outResult);
    static native long recoverDirect(long decoder, ByteBuffer out, int outOff);

    /** Whether the direct-buffer functions passed their self-test. */
    public static boolean supportsDirect() { return direct; }

    /**
     * Checks the direct-buffer functions: the direct encoder must match the array-based one,
     * a decode must recover the message into a direct buffer, and an encoder built from the
     * recovered buffer and the descriptor must emit the same packet.
     */
    private static boolean directSelfTest() {
        final byte[] message = new byte[5555];
        new Random(55L).nextBytes(message);
        final long length = message.length;
        final ByteBuffer dbuf = allocDirect(length);
        // Checked before the try, so the finally block can free dbuf unconditionally.
        if (dbuf == null || !dbuf.isDirect() || dbuf.capacity() != length) return false;
        long encoder0 = 0, encoder1 = 0, profileEncoder = 0, decoder = 0;
        ByteBuffer rbuf = null;
        try {
            dbuf.put(message);
            final byte[] desc0 = new byte[32], desc1 = new byte[32];
            final int[] result = new int[1];
            encoder0 = encoderCreate(message, 0, length, 64, desc0, result);
            encoder1 = encoderCreateDirect(dbuf, 0, length, 64, desc1, result);
            // Both encoders use 64-byte blocks over the same bytes and must agree on the
            // descriptor.
            if (encoder0 == 0 || encoder1 == 0 || !Arrays.equals(desc0, desc1)) return false;
            final byte[] packet0 = new byte[64], packet1 = new byte[64];
            // Compares twenty packets, ids 87 through 106, from the array and direct encoders.
            for (long id = 87; id < 107; ++id)
                if (encode(encoder0, id, packet0, 0) != encode(encoder1, id, packet1, 0)
                        || !Arrays.equals(packet0, packet1)) return false;
            // decode tail from the indirect encoder, recover into a direct buffer
            decoder = decoderCreate(desc0, result);
            if (decoder == 0) return false;
            int decodeResult = 1;
            // Ids 0 and 1 are withheld, forcing the decoder to reconstruct them before
            // recoverDirect writes the whole message.
            for (long id = 2; decodeResult == 1 && id < 107; ++id)
                decodeResult = decode(decoder, id, packet1, 0, encode(encoder0, id, packet1, 0));
            if (decodeResult != 0) return false;
            rbuf = allocDirect(length);
            // recoverDirect returns the bytes written, which must equal the 5555-byte message
            // length.
            if (rbuf == null || recoverDirect(decoder, rbuf, 0) != length) return false;
            byte[] out = new byte[5555];
            rbuf.get(out);
            if (!Arrays.equals(out, message)) return false;
            // rebuild an encoder from the recovered buffer and the descriptor
            profileEncoder = encoderCreateProfileDirect(rbuf, 0, desc0, result);
            if (profileEncoder == 0) return false;
            final long id = 92;
            // The rebuilt encoder must produce the same packet 92 as the encoder that solved the
            // message itself.
            if (encode(encoder0, id, packet0, 0) != encode(profileEncoder, id, packet1, 0)
                    || !Arrays.equals(packet0, packet1)) return false;
            return true;
        } finally {
            if (encoder0 != 0) free(encoder0);
            if (encoder1 != 0) free(encoder1);
            if (profileEncoder != 0) free(profileEncoder);
            if (decoder != 0) free(decoder);
            // Every handle and buffer created above is released, whichever check returned.
            freeDirect(dbuf);
            if (rbuf != null) freeDirect(rbuf);
        }
    }
}
