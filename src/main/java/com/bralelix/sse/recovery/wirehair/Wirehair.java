package com.bralelix.sse.recovery.wirehair;

/**
 * Opens a Wirehair decoder for one recovery record.
 *
 * <p>Prefers the native codec. When it is not available or its decoder
 * cannot be constructed, the portable Java decoder is used instead.</p>
 */
public abstract class Wirehair {

    /** Process-wide switch allowing the native codec to be used. */
    private static volatile boolean nativePreferred = true;

    public static WirehairDecoder createDecoder(byte[] headerRecord) {
        if (usingNative()) {
            try {
                // Only RuntimeException triggers the fallback; an Error thrown by the native side
                // propagates.
                return new NativeV2Decoder(headerRecord);
            } catch (RuntimeException ignored) {
                // fall through to the portable decoder
            }
        }
        return new V2Decoder(headerRecord);
    }

    /** Whether a parallel native decoder can be created. */
    public static boolean parallelCapable() {
        return usingNative() && NativeWirehair.supportsDirect();
    }

    /**
     * Opens a decoder, selecting the parallel native decoder only when it is
     * requested, the direct API is present and native decoding is enabled
     * (see {@link #usingNative()}); otherwise behaves like
     * {@code createDecoder(byte[])}.
     */
    public static WirehairDecoder createDecoder(byte[] headerRecord,
                                                boolean parallelInput) {
        if (parallelInput && parallelCapable()) {
            try {
                return new NativeV2Decoder(headerRecord, true);
            } catch (RuntimeException ignored) {
                // fall through to the portable decoder
            }
        }
        // A failed parallel decoder may still yield the non-parallel native decoder through this
        // call.
        return createDecoder(headerRecord);
    }

    /** Whether the native codec is loaded and enabled. */
    public static boolean usingNative() {
        // Both the switch and a loaded native library are required.
        return nativePreferred && NativeWirehair.isAvailable();
    }

}
