package com.bralelix.sse;

import io.airlift.compress.zstd.StreamDecoderBridge;
import io.airlift.compress.zstd.ZstdDecompressor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Pure-Java zstd stream decoding via airlift, available when the airlift decompressor can be
 * instantiated.
 */
public abstract class ZstdFallback {

    private static final boolean AVAILABLE;

    static {
        boolean ok;
        try {
            // The instance is discarded; constructing it only proves the airlift classes load.
            new ZstdDecompressor();
            ok = true;
        } catch (Throwable t) {
            ok = false; // fallback library absent or broken
        }
        AVAILABLE = ok;
    }

    /** A fresh frame decoder over the stream, or null when the fallback is unavailable. */
    public static StreamDecoder newStreamDecoder(InputStream in) {
        // Callers must handle null when the fallback could not be loaded.
        return AVAILABLE ? new StreamDecoder(in) : null;
    }

    /** Thin wrapper around the airlift-based frame decoder. */
    public static final class StreamDecoder {

        private final StreamDecoderBridge.FrameDecoder decoder;

        StreamDecoder(InputStream in) {
            // Each wrapper owns exactly one frame decoder over the given stream.
            decoder = new StreamDecoderBridge.FrameDecoder(in);
        }

        public int read(byte[] dst, int offset, int length) throws IOException {
            return decoder.read(dst, offset, length);
        }

        public long takeInputConsumed() {
            return decoder.takeInputConsumed();
        }

    }

}
