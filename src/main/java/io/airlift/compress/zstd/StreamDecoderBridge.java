package io.airlift.compress.zstd;

import java.io.IOException;
import java.io.InputStream;

import static sun.misc.Unsafe.ARRAY_BYTE_BASE_OFFSET;

/** Opens airlift's incremental zstd frame decoder, which is package-private, to other packages. */
public final class StreamDecoderBridge {

    private StreamDecoderBridge() {}

    /** Decodes consecutive zstd frames from a stream and counts the compressed bytes it used. */
    public static final class FrameDecoder {

        private final InputStream in;
        private final ZstdIncrementalFrameDecompressor decompressor = new ZstdIncrementalFrameDecompressor();
        private byte[] input = new byte[64 * 1024];
        private int inputOffset;
        private int inputLimit;
        private long consumed;

        public FrameDecoder(InputStream in) {
            this.in = in;
        }

        /** Decoded bytes into dst, or -1 once the input ends after a whole frame. */
        public int read(byte[] dst, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            int produced = 0;
            while (produced == 0) {
                int required = decompressor.getInputRequired();
                if (inputLimit - inputOffset < required && !fill(required)) {
                    if (inputLimit == inputOffset && decompressor.isAtStoppingPoint()) {
                        return -1;
                    }
                    throw new IOException("zstd stream is truncated");
                }
                decompressor.partialDecompress(input, ARRAY_BYTE_BASE_OFFSET + inputOffset,
                        ARRAY_BYTE_BASE_OFFSET + inputLimit, dst, offset, offset + length);
                inputOffset += decompressor.getInputConsumed();
                consumed += decompressor.getInputConsumed();
                produced = decompressor.getOutputBufferUsed();
            }
            return produced;
        }

        /** Compressed bytes used since the last call. */
        public long takeInputConsumed() {
            long taken = consumed;
            consumed = 0;
            return taken;
        }

        /** Buffers at least {@code required} bytes; false when the stream ends first. */
        private boolean fill(int required) throws IOException {
            int buffered = inputLimit - inputOffset;
            if (input.length < required) {
                byte[] grown = new byte[Math.max(required, input.length * 2)];
                System.arraycopy(input, inputOffset, grown, 0, buffered);
                input = grown;
            } else {
                System.arraycopy(input, inputOffset, input, 0, buffered);
            }
            inputOffset = 0;
            inputLimit = buffered;
            while (inputLimit < required) {
                int n = in.read(input, inputLimit, input.length - inputLimit);
                if (n < 0) {
                    return false;
                }
                inputLimit += n;
            }
            return true;
        }
    }
}
