package com.bralelix.sse.recovery;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * An InputStream filter that passes the stream through untouched while
 * verifying the per-block CRC32s of the protected region, as stored in the
 * {@link RecoveryContainer}, block by block as the bytes flow.
 *
 * <p>Damage is surfaced as a {@link RecoveryDamageException} carrying the
 * first damaged block found.
 */
public final class BlockCrcCheckInputStream extends FilterInputStream
{
	/**
	 * Thrown by the read methods the first time a source block fails its CRC.
	 */
	public static final class RecoveryDamageException extends IOException
	{
		public final int     segment;
		public final int     block;
		public final long    regionPos;
		
		RecoveryDamageException(int segment, int block, long regionPos)
		{
			super("recovery data: damaged block " + block + " of segment " + segment + " at offset " + regionPos);
			this.segment = segment;
			this.block = block;
			this.regionPos = regionPos;
		}
	}
	
	private final RecoveryContainer     container;
	private final long                  protectedLength;
	
	private int                         seg;
	private int                         block;
	private long                        pos;
	private final CRC32                 crc = new CRC32();
	/**
	 * Eight bytes is the largest overlap startBlock can recover; a bigger one throws
	 * IllegalStateException.
	 */
	private final byte[]                tail = new byte[8]; // last bytes read, for a block starting behind the current position
	private int                         tailLen;
	
	private long                        blockStart;
	private long                        blockEnd;
	private boolean                     done;
	private boolean                     damaged;
	
	public BlockCrcCheckInputStream(InputStream in, RecoveryContainer container)
	{
		super(in);
		this.container = container;
		protectedLength = container.protectedLength;
		seg = 0;
		block = 0;
		startBlock();
	}
	
	/**
	 * Sets the bounds of the current block and resets the CRC, or sets done once every segment is
	 * past. A block may start before pos, for example when a segment's regionOffset lies behind
	 * bytes already read. Its first bytes then come from the tail.
	 */
	private void startBlock()
	{
		if (seg >= container.segments.length)
		{
			done = true;
			return;
		}
		RecoveryContainer.Segment s = container.segments[seg];
		blockStart = s.regionOffset + (long) block * s.blockBytes;
		blockEnd = blockStart + s.sourceBlockBytes(block);
		crc.reset();
		if (blockStart < pos)
		{
			// The block began before the current position: take the
			// overlap from the retained tail.
			int gap = (int) (pos - blockStart);
			if (gap > tailLen)
				throw new IllegalStateException("overlap larger than the retained tail");
			crc.update(tail, tailLen - gap, (int) Math.min(gap, blockEnd - blockStart));
		}
	}
	
	/**
	 * Keeps the last up to 8 bytes seen, across calls. Example: tailLen 8 and len 3 keeps the
	 * newest 5 old bytes and appends the 3 new ones.
	 */
	private void retain(byte[] buf, int off, int len)
	{
		if (len >= tail.length)
		{
			System.arraycopy(buf, off + len - tail.length, tail, 0, tail.length);
			tailLen = tail.length;
		}
		else
		{
			int keep = Math.min(tailLen, tail.length - len);
			System.arraycopy(tail, tailLen - keep, tail, 0, keep);
			System.arraycopy(buf, off, tail, keep, len);
			tailLen = keep + len;
		}
	}
	
	/**
	 * Throws before advancing, so seg and block still name the damaged block. The damaged flag
	 * stays set.
	 */
	private void finishBlock() throws RecoveryDamageException
	{
		RecoveryContainer.Segment s = container.segments[seg];
		if ((int) crc.getValue() != container.sourceCrc(s, block))
		{
			damaged = true;
			throw new RecoveryDamageException(seg, block, blockStart);
		}
		if (++block >= s.blockCount)
		{
			block = 0;
			seg++;
		}
		startBlock();
	}
	
	private void consume(byte[] buf, int off, int len) throws RecoveryDamageException
	{
		int end = off + len;
		// Once done is set, later bytes only advance pos and are never checked.
		while (off < end && !done)
		{
			if (pos < blockEnd)
			{
				if (pos < blockStart) // gap before the block
				{
					int inGap = (int) Math.min(end - off, blockStart - pos);
					retain(buf, off, inGap);
					off += inGap;
					pos += inGap;
					continue;
				}
				int inBlock = (int) Math.min(end - off, blockEnd - pos);
				crc.update(buf, off, inBlock);
				retain(buf, off, inBlock);
				off += inBlock;
				pos += inBlock;
				// A block split across reads finishes on a later call.
				if (pos != blockEnd)
					continue;
			}
			// Reached when pos has reached or passed blockEnd, including a block that lies wholly
			// behind pos.
			finishBlock(); // the first CRC error surfaces here, as an exception
		}
		if (off < end)
			pos += end - off;
	}
	
	/**
	 * The stream ended before every block was checked, as in a truncated file: the unfinished
	 * block counts as damaged.
	 */
	private void endOfStream() throws RecoveryDamageException
	{
		if (done)
			return;
		damaged = true;
		throw new RecoveryDamageException(seg, block, blockStart);
	}
	
	public boolean damageDetected() { return damaged; }
	
	/* read surface */
	
	@Override
	public boolean markSupported() { return false; }
	
	@Override
	public int read() throws IOException
	{
		int b = in.read();
		if (b >= 0)
			consume(new byte[] { (byte) b }, 0, 1);
		else
			endOfStream();
		return b;
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		int n = in.read(b, off, len);
		if (n > 0)
			consume(b, off, n);
		else if (n < 0)
			endOfStream();
		return n;
	}
	
	@Override
	public long skip(long count) throws IOException
	{
		// FilterInputStream.skip would bypass the CRC; read what is skipped
		// instead.
		long skipped = 0;
		// The buffer is capped at 64 KiB. A count of 0 reads nothing.
		byte[] buf = new byte[(int) Math.min(count, 65536L)];
		while (skipped < count)
		{
			// Goes through this.read, so skipped bytes are CRC-checked and can throw
			// RecoveryDamageException.
			int n = read(buf, 0, (int) Math.min(buf.length, count - skipped));
			if (n <= 0)
				break;
			skipped += n;
		}
		return skipped;
	}
}
