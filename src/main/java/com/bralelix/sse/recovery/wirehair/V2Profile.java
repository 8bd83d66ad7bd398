/*
 * Derives every WHV2 coding parameter from a message size, block size and attempt number, and
 * reads and writes those three inputs as a fixed 32-byte little-endian descriptor. The constructor
 * computes fields in dependency order: the block count, then the dense count and seeds, then the
 * policy structure and degrees. Only after those does it compute the seeds mixed by matrixSeed,
 * which reads the fields already set. fromDescriptor and withAttempt both pass through the same
 * constructor, so every profile passes the same range checks.
 */
package com.bralelix.sse.recovery.wirehair;

/**
 * Selects the WHV2 parameters for one (messageBytes, blockBytes) pair.
 *
 * Dimension invariants: blockCount fits the 64000 ceiling and the packet-row
 * domain fits its 16-bit index space. The attempt byte varies only the seeds,
 * not the structure.
 */
final class V2Profile {

    final long messageBytes;
    final int blockBytes;
    final int blockCount;
    final int attempt;
    final int denseCount;
    final int peelSeed;
    final int denseSeed;
    final int policyStructure;
    final int policyMinDegree;
    final int policyMaxDegree;
    final int sourceHits;
    final long precodeSeed;
    final int packetPeelSeed;
    final int precodeCount;
    final int sourcePrime;
    final int precodePrime;

    private V2Profile(long messageBytes, int blockBytes, int attempt) {
        if (messageBytes <= 0 || blockBytes <= 0) {
            throw new IllegalArgumentException("invalid dimensions");
        }
        // Rounds up: 10000 bytes in 4096-byte blocks gives 2 remainder 1808, so 3 blocks.
        long blocks = messageBytes / blockBytes + (messageBytes % blockBytes != 0 ? 1 : 0);
        if (blocks < 2 || blocks > 64000L) {
            throw new IllegalArgumentException("block count " + blocks + " outside [2, 64000]");
        }
        // The attempt is stored as one descriptor byte, so it must fit 0 to 255.
        if (attempt < 0 || attempt >= 256) {
            throw new IllegalArgumentException("attempt");
        }
        this.messageBytes = messageBytes;
        this.blockBytes = blockBytes;
        this.blockCount = (int) blocks;
        this.attempt = attempt;
        this.denseCount = WirehairTools.getDenseCount(blockCount);
        this.peelSeed = WirehairTools.getPeelSeed(blockCount);
        this.denseSeed = WirehairTools.getDenseSeed(blockCount, denseCount);
        // Example: blockBytes 4096 is size class 0 and 5000 blocks is count class 2, giving
        // structure 4 with degrees 1 to 64.
        this.policyStructure = selectStructure(classifyBlockBytes(blockBytes), classifyBlockCount(blockCount));
        this.policyMinDegree = minDegree(policyStructure);
        this.policyMaxDegree = maxDegree(policyStructure);
        this.sourceHits = blockCount >= 10000 ? 3 : 2;
        // matrixSeed reads fields assigned above, so these lines must stay after them; attempt 0
        // leaves the base seed unchanged.
        this.precodeSeed = matrixSeed(0, 8516979179917763439L)
                + attempt * -7046029254386353131L;
        long packetSeed = matrixSeed(0, 8516995625096541797L);
        // Folds the 64-bit seed to 32 bits by XORing its halves, then offsets it by the attempt.
        this.packetPeelSeed = ((int) packetSeed ^ (int) (packetSeed >>> 32)) + attempt * -1640531527;
        this.precodeCount = denseCount + 24;
        // blockCount + precodeCount <= 65535 is the same bound V2Precode.build enforces on n + m +
        // 24.
        if (precodeCount < 2 || precodeCount > 65521 || (long) blockCount + precodeCount > 65535L) {
            throw new IllegalArgumentException("packet row domain invalid");
        }
        this.sourcePrime = WirehairTools.nextPrime16(blockCount);
        this.precodePrime = WirehairTools.nextPrime16(precodeCount);
    }

    static V2Profile of(long messageBytes, int blockBytes, int attempt) {
        return new V2Profile(messageBytes, blockBytes, attempt);
    }

    // ----- descriptor codec (32 bytes, fixed layout) ---------------------

    byte[] toDescriptor() {
        // Layout: magic at 0, version at 4, header size at 6, profile id at 8, message bytes at
        // 16, block bytes at 24, attempt at 28; multi-byte fields are little-endian.
        byte[] out = new byte[32];
        out[0] = (byte) 'W'; out[1] = (byte) 'H'; out[2] = (byte) 'V'; out[3] = (byte) 0x32;
        put16(out, 4, 0x0001);                  // header version
        put16(out, 6, 32);                      // header size
        put64(out, 8, 5415960886813981129L);    // profile id
        put64(out, 16, messageBytes);
        put32(out, 24, blockBytes);
        out[28] = (byte) attempt;
        // out[29..31] stay zero (reserved; decoders reject non-zero bytes)
        return out;
    }

    /** Strict parse with offset/length. */
    static V2Profile fromDescriptor(byte[] bytes, int offset, int length) {
        // Only the length argument is compared with 32; the offset itself is not range-checked
        // here.
        if (bytes == null || length != 32) {
            throw new IllegalArgumentException("descriptor size");
        }
        if (bytes[offset] != 'W' || bytes[offset + 1] != 'H'
                || bytes[offset + 2] != 'V' || bytes[offset + 3] != 0x32) {
            throw new IllegalArgumentException("descriptor magic");
        }
        if (get16(bytes, offset + 4) != 0x0001) {
            throw new IllegalArgumentException("descriptor version");
        }
        if (get16(bytes, offset + 6) != 32) {
            throw new IllegalArgumentException("descriptor declared size");
        }
        if (get64(bytes, offset + 8) != 5415960886813981129L) {
            throw new IllegalArgumentException("unsupported profile");
        }
        // Offsets 29 to 31 must be zero, as toDescriptor writes them.
        for (int i = 29; i < 32; i++) {
            if (bytes[offset + i] != 0) {
                throw new IllegalArgumentException("reserved bytes");
            }
        }
        // A zero or negative message size is rejected by the constructor.
        long messageBytes = get64(bytes, offset + 16);
        int blockBytes = get32(bytes, offset + 24);
        if (blockBytes <= 0) {
            throw new IllegalArgumentException("block bytes");
        }
        // Masking reads the attempt byte as 0 to 255, matching the single byte toDescriptor
        // writes.
        return new V2Profile(messageBytes, blockBytes, bytes[offset + 28] & 0xFF);
    }

    static V2Profile fromDescriptor(byte[] bytes) {
        return fromDescriptor(bytes, 0, bytes.length);
    }

    private static void put16(byte[] target, int offset, int value) {
        target[offset] = (byte) value;
        target[offset + 1] = (byte) (value >>> 8);
    }

    private static void put32(byte[] target, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            target[offset + i] = (byte) (value >>> (i * 8));
        }
    }

    private static void put64(byte[] target, int offset, long value) {
        for (int i = 0; i < 8; i++) {
            target[offset + i] = (byte) (value >>> (i * 8));
        }
    }

    private static int get16(byte[] source, int offset) {
        return (source[offset] & 0xFF) | ((source[offset + 1] & 0xFF) << 8);
    }

    /**
     * Reads from the highest byte down while shifting left, so bytes 00 10 00 00 give 4096.
     */
    private static int get32(byte[] source, int offset) {
        int value = 0;
        for (int i = 3; i >= 0; i--) {
            value = (value << 8) | (source[offset + i] & 0xFF);
        }
        return value;
    }

    private static long get64(byte[] source, int offset) {
        long value = 0;
        for (int i = 7; i >= 0; i--) {
            value = (value << 8) | (source[offset + i] & 0xFF);
        }
        return value;
    }

    // ----- derived per-packet facts --------------------------------------

    int packetDataBytes(int packet) {
        // Only the last packet can be short: with 10000 bytes in 4096-byte blocks, packet 2
        // carries 10000 - 8192 = 1808 bytes; an exact multiple gives a full last block.
        return packet == blockCount - 1 ? (int) (messageBytes - (long) packet * blockBytes) : blockBytes;
    }

    /**
     * Recomputes every field; the structure fields stay the same because only the seeds depend on
     * the attempt.
     */
    V2Profile withAttempt(int newAttempt) {
        return new V2Profile(messageBytes, blockBytes, newAttempt);
    }

    /**
     * XORs mixed terms for each structural input, so any change in block count, size, seeds or
     * policy gives a different seed for the same stream and variant.
     */
    long matrixSeed(int stream, long variant) {
        return mix64(variant
                ^ mix64((long) blockCount * -7046029254386353131L)
                ^ mix64((long) blockBytes * -4658895280553007687L)
                ^ mix64(stream * -7723592293110705685L)
                ^ mix64((long) peelSeed * -2960836687051489901L)
                ^ mix64((long) denseSeed * -6884282663029611473L)
                ^ mix64((long) denseCount * -1800455987208640293L)
                ^ mix64(((long) policyMinDegree << 32) | policyMaxDegree)
                ^ mix64(((long) policyStructure << 16) | 0x0010000000000001L));
    }

    /**
     * Rows are block-size classes and choices are block-count classes; each class pair maps to one
     * of structures 0 to 7.
     */
    private static int selectStructure(int sizeClass, int countClass) {
        if (sizeClass == 0) {
            return countClass == 0 ? 5 : countClass == 1 ? 1 : countClass == 2 ? 4 : 3;
        }
        if (sizeClass == 1) {
            return countClass == 0 ? 0 : countClass == 1 ? 1 : countClass == 2 ? 2 : 6;
        }
        return countClass == 0 ? 0 : countClass == 1 ? 1 : countClass == 2 ? 2 : 7;
    }

    private static int classifyBlockBytes(int blockBytes) {
        // blockBytes is read unsigned; the thresholds are 12 KiB and 320 KiB.
        long value = blockBytes & 0xFFFFFFFFL;
        if (value < 12 * 1024L) {
            return 0;
        }
        return value < 320 * 1024L ? 1 : 2;
    }

    private static int classifyBlockCount(int blockCount) {
        if (blockCount <= 1000) {
            return 0;
        }
        if (blockCount <= 3200) {
            return 1;
        }
        return blockCount <= 12000 ? 2 : 3;
    }

    private static int minDegree(int structure) {
        return structure == 3 ? 2 : 1;
    }

    private static int maxDegree(int structure) {
        if (structure == 0) {
            return 16;
        }
        if (structure == 1) {
            return 32;
        }
        if (structure == 2) {
            return 64;
        }
        if (structure == 3) {
            return 96;
        }
        if (structure == 4 || structure == 5) {
            return 64;
        }
        return 128;
    }

    /**
     * Alternates XOR-shifts with multiplies by odd constants so that nearby inputs, such as
     * consecutive block counts, give widely different outputs.
     */
    static long mix64(long bits) {
        bits = (bits ^ (bits >>> 30)) * 0xbf58476d1ce4e5b9L;
        bits = (bits ^ (bits >>> 27)) * 0x94d049bb133111ebL;
        return bits ^ (bits >>> 31);
    }
}
