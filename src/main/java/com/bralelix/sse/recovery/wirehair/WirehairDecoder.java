package com.bralelix.sse.recovery.wirehair;

/**
 * Incremental decoder for fixed-size source blocks.
 */
public interface WirehairDecoder extends AutoCloseable {

    /**
     * Feeds a packet. Returns false when the packet is rejected.
     */
    boolean addPacket(long packetId, byte[] packet, int offset, int length);

    /**
     * Decodes block {@code id} into {@code scratch} at
     * {@code scratchOffset} and returns a status code.
     */
    int recoverBlock(int id, byte[] scratch, int scratchOffset);

    /** Releases decoder resources. */
    @Override
    void close();

    /**
     * Writes packet packetId into out at outOffset and returns a status code, as recoverBlock does
     * for blocks.
     */
    int recoverPacket(long packetId, byte[] out, int outOffset);
}
