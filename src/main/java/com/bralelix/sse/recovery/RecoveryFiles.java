package com.bralelix.sse.recovery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * File-based helpers for recovery repair and verification.
 */
public abstract class RecoveryFiles
{
	/**
	 * Copies the bytes [from, to) of {@code src} to {@code dst}, shifted by
	 * {@code shift}, through {@code buf}.
	 */
	private static void copyRun(RandomAccessFile src, RandomAccessFile dst,
			long from, long to, long shift, byte[] buf) throws IOException
	{
		// Byte pos of src goes to pos + shift of dst, one buffer at a time.
		for (long pos = from; pos < to; )
		{
			int bytes = (int) Math.min(buf.length, to - pos);
			src.seek(pos);
			src.readFully(buf, 0, bytes);
			dst.seek(pos + shift);
			dst.write(buf, 0, bytes);
			pos += bytes;
		}
	}
	
	/** Plain 1:1 file copy. */
	static void copyFile(File src, File dst) throws IOException
	{
		try (FileInputStream in = new FileInputStream(src);
				 FileOutputStream out = new FileOutputStream(dst))
		{
			byte[] buf = new byte[1 << 20];
			int n;
			// Stops at end of stream. A non-empty buffer never reads 0 bytes.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
		}
	}
	
	/**
	 * The ScanProgress view of a repair Progress; null for a null Progress.
	 */
	public static RecoveryAlignment.ScanProgress scanProgressOf(RecoveryVerifier.Progress progress)
	{
		if (progress == null)
			return null;
		return new RecoveryAlignment.ScanProgress()
		{
			@Override
			public boolean onScan(long done, long total)
			{
				if (progress.shouldStop())
					return false;
				return progress.onBlock(done, total, RecoveryVerifier.Status.OK);
			}
		};
	}
	
	/**
	 * Writes {@code dst} as the copy of {@code src} laid out by the alignment,
	 * {@code totalLength} bytes long.
	 */
	public static void writeAlignedCopy(File src, File dst, RecoveryAlignment a,
			long totalLength) throws IOException
	{
		// With no shift and a destination no shorter than the source, a plain copy extended to
		// totalLength gives the same layout.
		if (a.isContiguous() && a.leadShift() == 0 && totalLength >= src.length())
		{
			copyFile(src, dst);
			if (totalLength > src.length())
				try (RandomAccessFile raf = new RandomAccessFile(dst, "rw"))
				{
					raf.setLength(totalLength);					/* sparse gap */
				}
			return;
		}
		
		try (RandomAccessFile in = new RandomAccessFile(src, "r");
				 RandomAccessFile out = new RandomAccessFile(dst, "rw"))
		{
			out.setLength(totalLength);							/* preallocates the gaps */
			byte[] buf = new byte[1 << 20];
			long inLength = in.length();
			
			for (RecoveryAlignment.Span s : a.spans)
			{
				// Maps the span's region range back to source offsets by subtracting its shift.
				// The start is clamped at 0. The end is clamped to the available data and input
				// length, and so that the shifted write stays inside totalLength.
				long fileFrom = Math.max(s.regionFrom - s.shift, 0);
				long fileTo = Math.min(Math.min(s.regionTo - s.shift, Math.min(inLength, a.available)),
						totalLength - s.shift);
				copyRun(in, out, fileFrom, fileTo, s.shift, buf);
			}
			
			// Bytes past a.available are the trailing part, copied with its own tailShift.
			if (inLength > a.available)
			{
				long tailTo = Math.min(inLength, totalLength - a.tailShift());
				copyRun(in, out, a.available, tailTo, a.tailShift(), buf);
			}
		}
	}
}
