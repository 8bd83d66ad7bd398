package com.bralelix.sse.recovery;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A readable window over the carrier region the container protects.
 */
public interface RegionSource {

    long length();

    void readFully(long offset, byte[] dst, int off, int len) throws IOException;

    /**
     * A source safe to read from while other threads read the same data. An implementation
     * may return itself when it has no separate handle to open.
     */
    RegionSource openView() throws IOException;

    /** A region of a file, read through a {@link RandomAccessFile}. */
    final class FileRegion implements RegionSource, java.io.Closeable {

        private final RandomAccessFile file;
        private final File path;  // non-null -> openView() may open a private handle
        private final long base;
        private final long length;
        private final boolean ownsFile;

        public FileRegion(RandomAccessFile file, File path, long base, long length, boolean ownsFile) throws IOException {
            // The region must lie entirely within the file as it is at construction time.
            if (base < 0 || length < 0 || base + length > file.length()) {
                throw new IllegalArgumentException("region outside the file");
            }
            this.file = file;
            this.path = path;
            this.base = base;
            this.length = length;
            this.ownsFile = ownsFile;
        }

        public static FileRegion whole(RandomAccessFile file) throws IOException {
            // There is no path, so openView returns this instance and parallel readers share it
            // through the synchronized readFully.
            return new FileRegion(file, null, 0, file.length(), false);
        }

        @Override
        public void close() throws IOException {
            // A borrowed handle stays open for its owner.
            if (ownsFile) {
                file.close();
            }
        }

        @Override
        public long length() {
            return length;
        }

        @Override
        public RegionSource openView() throws IOException {
            if (path == null) {
                return this; // no path to reopen - stay shared
            }
            // The new handle is read-only and owned by the view, which closes it in close().
            RandomAccessFile f = new RandomAccessFile(path, "r");
            try {
                return new FileRegion(f, path, base, length, true);
            } catch (IOException | RuntimeException e) {
                // If the constructor rejects the region, for example because the file shrank, the
                // handle is closed rather than leaked.
                f.close();
                throw e;
            }
        }

        /**
         * Seek and read must happen as one step, because a shared instance may be read by several
         * threads.
         */
        @Override
        public synchronized void readFully(long offset, byte[] dst, int off, int len) throws IOException {
            // reject reads outside the region
            if (offset < 0 || len < 0 || offset + len > length) {
                throw new EOFException("read beyond region: " + offset + "+" + len + " > " + length);
            }
            // Offsets are relative to the region: with base 1000, offset 10 reads from file
            // position 1010.
            file.seek(base + offset);
            file.readFully(dst, off, len);
        }
    }
}
