package com.bralelix.sse.recovery;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.zip.CRC32;

/**
 * <pre>
 * Block verification and recovery data of a protected region.
 *
 * Layout (integers little-endian, offsets relative to the container start):
 *
 * [Header][Recovery blocks][Segment table][Index][Trailer]
 *
 * Header (64 bytes):
 *   0   magic "PFTEREC1"
 *   8   version (1)
 *   10  level percent
 *   12  nominal block bytes
 *   16  nominal segment bytes
 *   32  name hash (16 bytes)
 *   60  CRC-32 of header bytes [0, 60)
 * Recovery blocks: from offset 64, recoveryBlocks * blockBytes per segment
 * Segment table: 48 bytes per segment
 *   0   region offset
 *   8   recovery block count
 *   12  descriptor (32 bytes; message bytes at 16, block bytes at 24)
 *   44  CRC-32 of entry bytes [0, 44)
 * Index: per segment the CRC32 of each message block, then the CRC32 of
 *        each recovery block
 * Trailer (88 bytes):
 *   0   segment table offset
 *   8   index offset
 *   16  container length
 *   24  protected length
 *   32  segment count
 *   36  flags
 *   40  SHA-256 of header + segment table + index
 *   72  CRC-32 of trailer bytes [0, 72)
 *   80  magic
 * </pre>
 */
public final class RecoveryContainer
{
	/**
	 * Appears at header offset 0 and as the last 8 bytes of the trailer.
	 */
	public static final byte[]		MAGIC					= { 'P', 'F', 'T', 'E', 'R', 'E', 'C', '1' };
	
	private static final int		HEADER_LENGTH			= 64;
	private static final int		TRAILER_LENGTH			= 88;
	private static final int		SEGMENT_ENTRY_LENGTH	= 48;
	
	/** One protected segment of the region. */
	public static final class Segment
	{
		public final int        index;
		public final long		regionOffset;			/* offset in the protected region */
		public final long		messageBytes;			/* protected bytes of the segment */
		public final int		blockBytes;				/* message block size;
													   the last block holds the
													   remainder (1..blockBytes) */
		public final int		blockCount;				/* message blocks */
		public final int		recoveryBlocks;
		public final byte[]		descriptor;				/* 32-byte descriptor from
														   the segment table */
		public final long		recoveryOffset;			/* recovery blocks, from the
														   container start */
		public final int		indexEntry;				/* first message-CRC entry */
		
		Segment(int index, long regionOffset, long messageBytes,
				int blockBytes, int recoveryBlocks, byte[] descriptor,
				long recoveryOffset, int indexEntry)
		{
			this.index = index;
			this.regionOffset = regionOffset;
			this.messageBytes = messageBytes;
			this.blockBytes = blockBytes;
			// Ceiling division. Example: 10000 message bytes with 4096-byte blocks gives 3 blocks.
			this.blockCount = (int) ((messageBytes + blockBytes - 1L) / blockBytes);
			this.recoveryBlocks = recoveryBlocks;
			this.descriptor = descriptor;
			this.recoveryOffset = recoveryOffset;
			this.indexEntry = indexEntry;
		}
		
		/** Data length of message block j (the last one may be short). */
		public int sourceBlockBytes(int j)
		{
			// Example: 10000 - 2 * 4096 = 1808 bytes in the last block.
			return j == blockCount - 1 ? (int) (messageBytes - (long) (blockCount - 1) * blockBytes) : blockBytes;
		}
	}
	
	public final int			flags;
	public final int			levelPercent;
	public final int			nominalBlockBytes;
	public final long			nominalSegmentBytes;
	public final byte[]			nameHash;
	public final long			protectedLength;
	public final long			containerLength;
	public final Segment[]		segments;
	public final int[]			crcIndex;
	public final byte[]			structureHash;
	
	RecoveryContainer(int flags, int levelPercent, int nominalBlockBytes,
			long nominalSegmentBytes, byte[] nameHash, long protectedLength,
			long containerLength, Segment[] segments, int[] crcIndex,
			byte[] structureHash)
	{
		this.flags = flags;
		this.levelPercent = levelPercent;
		this.nominalBlockBytes = nominalBlockBytes;
		this.nominalSegmentBytes = nominalSegmentBytes;
		this.nameHash = nameHash;
		this.protectedLength = protectedLength;
		this.containerLength = containerLength;
		this.segments = segments;
		this.crcIndex = crcIndex;
		this.structureHash = structureHash;
	}
	
	static int crc32(byte[] b, int off, int len)
	{
		CRC32 crc = new CRC32();
		crc.update(b, off, len);
		return (int) crc.getValue();
	}
	
	/**
	 * Little-endian: b[off] is the lowest byte.
	 */
	static int get32(byte[] b, int off)
	{
		int r = 0;
		for (int i = 3; i >= 0; i--)
			r = (r << 8) | (b[off + i] & 0xFF);
		return r;
	}
	
	static long get64(byte[] b, int off)
	{
		long r = 0;
		for (int i = 7; i >= 0; i--)
			r = (r << 8) | (b[off + i] & 0xFFL);
		return r;
	}
	
	static boolean hasMagic(byte[] b, int off)
	{
		for (int i = 0; i < 8; i++)
			if (b[off + i] != MAGIC[i])
				return false;
		return true;
	}
	
	/**
	 * True iff the last 8 bytes of {@code buf[off..off+len)} are the magic.
	 */
	public static boolean tailHasMagic(byte[] buf, int off, int len)
	{
		return len >= 8 && hasMagic(buf, off + len - 8);
	}
	
	/**
	 * Parses the recovery container ending at {@code len} in {@code src}.
	 * Returns null when there is none; structural damage throws.
	 *
	 * @param src region source holding the container
	 * @param len end of the container within the source
	 */
	public static RecoveryContainer parse(RegionSource src, long len)
			throws IOException
	{
		// 152 bytes, a header plus a trailer, is the smallest possible container.
		if (len < HEADER_LENGTH + TRAILER_LENGTH)
			return null;
		
		byte[] tr = new byte[TRAILER_LENGTH];
		src.readFully(len - TRAILER_LENGTH, tr, 0, TRAILER_LENGTH);
		// No trailer magic means no container, so parse returns null. Past this point, damage
		// throws instead.
		if (!hasMagic(tr, 80))
			return null;
		if (get32(tr, 72) != crc32(tr, 0, 72))
			throw new IOException("recovery trailer damaged (crc)");
		
		long segTableOff = get64(tr, 0);
		long indexOff = get64(tr, 8);
		// This is the container's length. The container starts at len - containerOff, and the
		// table and index offsets count from that start.
		long containerOff = get64(tr, 16);
		long protectedLength = get64(tr, 24);
		int segmentCount = get32(tr, 32);
		int flags = get32(tr, 36);
		byte[] structureHash = new byte[32];
		System.arraycopy(tr, 40, structureHash, 0, 32);
		
		// Bounds every offset before it is used to read.
		if (containerOff < HEADER_LENGTH + TRAILER_LENGTH || containerOff > len
				|| segmentCount <= 0
				|| segTableOff < HEADER_LENGTH
				|| indexOff < segTableOff
				|| indexOff > containerOff - TRAILER_LENGTH)
			throw new IOException("recovery trailer damaged (fields)");
		
		byte[] hdr = new byte[HEADER_LENGTH];
		src.readFully(len - containerOff, hdr, 0, HEADER_LENGTH);
		if (!hasMagic(hdr, 0))
			throw new IOException("recovery header damaged (magic)");
		if (get32(hdr, 60) != crc32(hdr, 0, 60))
			throw new IOException("recovery header damaged (crc)");
		int version = hdr[8];
		if (version != 1)
			throw new IOException("unsupported recovery container version " + version);
		
		int levelPercent = hdr[10] & 0xFF;
		int nominalBlockBytes = get32(hdr, 12);
		long nominalSegmentBytes = get64(hdr, 16);
		byte[] nameHash = new byte[16];
		System.arraycopy(hdr, 32, nameHash, 0, 16);
		
		// Done in long so a large segment count cannot overflow before the layout check.
		long segTableBytes = (long) segmentCount * SEGMENT_ENTRY_LENGTH;
		long indexBytes = containerOff - TRAILER_LENGTH - indexOff;
		// The segment table must end exactly where the index starts. The index must hold whole
		// 4-byte CRCs and fit in an int-sized array.
		if (segTableOff + segTableBytes != indexOff
				|| indexBytes <= 0
				|| (indexBytes & 3) != 0
				|| indexBytes > Integer.MAX_VALUE)
			throw new IOException("recovery trailer damaged (layout)");
		
		byte[] segTable = new byte[(int) segTableBytes];
		src.readFully(len - containerOff + segTableOff, segTable, 0, segTable.length);
		byte[] index = new byte[(int) indexBytes];
		src.readFully(len - containerOff + indexOff, index, 0, index.length);
		
		// Hashes the header, segment table and index in that order. It must match the SHA-256 at
		// trailer offset 40.
		MessageDigest sha = sha256();
		sha.update(hdr, 0, HEADER_LENGTH);
		sha.update(segTable, 0, segTable.length);
		sha.update(index, 0, index.length);
		if (!MessageDigest.isEqual(sha.digest(), structureHash))
			throw new IOException("recovery index damaged (hash)");
		
		Segment[] segments = new Segment[segmentCount];
		int totalCrc = index.length / 4;
		// Recovery blocks follow the header, segment after segment, each taking recoveryBlocks *
		// blockBytes bytes.
		long recoveryOffset = HEADER_LENGTH;
		int indexEntry = 0;
		for (int si = 0; si < segmentCount; si++)
		{
			int off = si * SEGMENT_ENTRY_LENGTH;
			if (get32(segTable, off + 44) != crc32(segTable, off, 44))
				throw new IOException("recovery segment table damaged");
			long regionOffset = get64(segTable, off);
			int recoveryBlocks = get32(segTable, off + 8);
			byte[] descriptor = new byte[32];
			System.arraycopy(segTable, off + 12, descriptor, 0, 32);
			/* descriptor: message bytes at 16, block bytes at 24 */
			long messageBytes = get64(descriptor, 16);
			int blockBytes = get32(descriptor, 24);
			if (messageBytes <= 0 || blockBytes <= 0
					|| recoveryBlocks < 0
					|| regionOffset < 0 || regionOffset + messageBytes > protectedLength)
				throw new IOException("recovery segment " + si + " damaged");
			
			Segment seg = new Segment(si, regionOffset, messageBytes, blockBytes,
					recoveryBlocks, descriptor, recoveryOffset, indexEntry);
			segments[si] = seg;
			recoveryOffset += (long) recoveryBlocks * blockBytes;
			// Per segment, the index holds blockCount message CRCs, then recoveryBlocks recovery
			// CRCs.
			indexEntry += seg.blockCount + recoveryBlocks;
			if (indexEntry > totalCrc)
				throw new IOException("recovery index too short");
		}
		// The recovery data must end exactly at the segment table, and every index entry must
		// belong to a segment.
		if (recoveryOffset != segTableOff || indexEntry != totalCrc)
			throw new IOException("recovery layout mismatch");
		
		int[] crcIndex = new int[totalCrc];
		for (int i = 0; i < totalCrc; i++)
			crcIndex[i] = get32(index, i * 4);
		
		return new RecoveryContainer(flags, levelPercent, nominalBlockBytes,
				nominalSegmentBytes, nameHash, protectedLength, containerOff,
				segments, crcIndex, structureHash);
	}
	
	static MessageDigest sha256()
	{
		try
		{
			return MessageDigest.getInstance("SHA-256");
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
	
	public boolean isEmbedded()
	{
		// Bit 0 of the trailer flags.
		return (flags & 1) != 0;					/* embedded flag */
	}
	
	/** Stored CRC32 of recovery block {@code j} of a segment. */
	public int recoveryCrc(Segment seg, int j)
	{
		// Skips the segment's message CRCs to reach its recovery CRCs.
		return crcIndex[seg.indexEntry + seg.blockCount + j];
	}
	
	/** Stored CRC32 of message block {@code j} of a segment. */
	public int sourceCrc(Segment seg, int j)
	{
		return crcIndex[seg.indexEntry + j];
	}
	
	/** Summed recovery block data in bytes. */
	public long totalRecoveryBytes()
	{
		long n = 0;
		for (Segment seg : segments)
			n += (long) seg.recoveryBlocks * seg.blockBytes;
		return n;
	}
}
