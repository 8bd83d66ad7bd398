package com.bralelix.sse.recovery;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Recovery container embedded at the end of a single file, optionally
 * followed by {@code skip} trailing bytes. The part of the file before the
 * container is the protected body.
 */
public abstract class RecoveryEmbedded
{
	/**
	 * True iff {@code src} ends (before {@code skip} bytes) with the recovery
	 * magic. IO errors count as "no".
	 *
	 * @param skip trailing bytes after the container
	 */
	public static boolean hasEmbedded(File src, int skip)
	{
		try (RandomAccessFile raf = new RandomAccessFile(src, "r"))
		{
			// The container ends skip bytes before end of file.
			long containerLength = raf.length() - skip;
			if (containerLength < 64 + 88)
				return false;
			byte[] tail = new byte[8];
			raf.seek(containerLength - 8);
			raf.readFully(tail);
			return RecoveryContainer.tailHasMagic(tail, 0, tail.length);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Reads the embedded container: null if the file has none, the parsed
	 * container on success, IOException on any other failure.
	 *
	 * @param skip trailing bytes after the container
	 */
	public static RecoveryContainer read(File src, int skip) throws IOException
	{
		try (RandomAccessFile raf = new RandomAccessFile(src, "r"))
		{
			long containerLength = raf.length() - skip;
			if (containerLength < 64 + 88)
				return null;							/* too short to hold a container */
			byte[] tail = new byte[8];
			raf.seek(containerLength - 8);
			raf.readFully(tail);
			if (!RecoveryContainer.tailHasMagic(tail, 0, tail.length))
				return null;
			RecoveryContainer c = RecoveryContainer.parse(
					RegionSource.FileRegion.whole(raf), containerLength);
			// A container found here must carry the embedded flag.
			if (c != null && !c.isEmbedded())
				throw new IOException("embedded recovery data does not match the file layout");
			return c;
		}
	}
	
	/**
	 * Repairs {@code src} into the aligned repair copy {@code dst}.
	 * {@code src} is never overwritten.
	 *
	 * @param skip trailing bytes after the container, see {@link #read}
	 * @return result of {@link RecoveryVerifier#repair}
	 */
	public static int repairToCopy(File src, File dst, RecoveryContainer c,
			RecoveryVerifier.Report report, int skip,
			RecoveryVerifier.Progress progress, int workerCount)
			throws IOException
	{
		// Holds the container's length, which also marks where it starts after the protected body.
		long containerStart = c.containerLength;
		long totalLength = src.length() - skip;
		// The body length actually present. It can differ from c.protectedLength when the file is
		// damaged.
		long protectedLength = totalLength - containerStart;
		
		// The copy is sized for the stored protected length plus the container and the skip bytes.
		RecoveryFiles.writeAlignedCopy(src, dst, report.alignment,
				c.protectedLength + containerStart + skip);
		
		try (RandomAccessFile srcRaf = new RandomAccessFile(src, "r");
			 RandomAccessFile dstRaf = new RandomAccessFile(dst, "rw"))
		{
			// Both sinks write at absolute positions of the aligned copy.
			RecoveryVerifier.BlockSink sink = (p, b, off, len) ->
			{
				dstRaf.seek(p);
				dstRaf.write(b, off, len);
			};
			// Passes both the present and the stored protected lengths, so repair can relate the
			// damaged layout to the expected one.
			return RecoveryVerifier.repair(report,
					new RegionSource.FileRegion(srcRaf, src, 0, protectedLength, false),
					new RegionSource.FileRegion(srcRaf, src, 0, totalLength, false),
					protectedLength, c.protectedLength,
					sink, sink, progress, workerCount);
		}
	}
	
	/**
	 * Read-only verification of {@code src} with the embedded container;
	 * it never touches a destination file.
	 *
	 * @param skip trailing bytes after the container, see {@link #read}
	 */
	public static RecoveryVerifier.Report verify(File src, RecoveryContainer c,
			int skip, RecoveryVerifier.Progress progress, int workerCount)
			throws IOException
	{
		return verify(src, c, skip, progress, workerCount,
				RecoveryFiles.scanProgressOf(progress));
	}
	
	public static RecoveryVerifier.Report verify(File src, RecoveryContainer c,
			int skip, RecoveryVerifier.Progress progress, int workerCount,
			RecoveryAlignment.ScanProgress scanProgress)
			throws IOException
	{
		try (RandomAccessFile raf = new RandomAccessFile(src, "r"))
		{
			long totalLength = raf.length() - skip;
			// The body is everything before the container, whatever length the file has now.
			long protectedLength = totalLength - c.containerLength;
			return RecoveryAlignment.verifyAligned(c,
					new RegionSource.FileRegion(raf, src, 0, protectedLength, false),
					new RegionSource.FileRegion(raf, src, 0, totalLength, false),
					protectedLength, true, progress, workerCount, scanProgress);
		}
	}
}
