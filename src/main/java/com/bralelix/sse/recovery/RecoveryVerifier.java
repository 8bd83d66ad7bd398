/*
 * Verification checksums every source block of each segment, mapping its carrier offset to the
 * file through the alignment, and checksums every stored recovery block in the container file. The
 * results go into one SegmentReport per segment, which Report sums up. Repair takes such a Report,
 * so verify must run first; repair trusts its damaged-block lists and recoveryOk flags. Repair
 * feeds intact data blocks and usable recovery blocks to a Wirehair decoder, then writes the
 * recovered blocks once they match their stored CRCs. Both passes share a Counter for progress and
 * cancellation, and both use runParallel, where each task reads through its own Views.
 */
package com.bralelix.sse.recovery;

import com.bralelix.sse.recovery.wirehair.Wirehair;
import com.bralelix.sse.recovery.wirehair.WirehairDecoder;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

/**
 * Reads the carrier, checksums every data block of every segment, and checksums the
 * stored recovery blocks. The result tells how many blocks of each segment are damaged
 * and how many usable recovery blocks remain to repair them.
 * <p>
 * Repair itself also lives here: each segment needing repair is fed to a Wirehair decoder
 * with its intact data blocks and usable recovery blocks, and the damaged blocks are
 * recovered and checked against their stored checksums before being written.
 * <p>
 * Both verification and repair can process independent segments on several threads (see
 * {@link RecoveryThreads}); repair writes each damaged block once at its own offset,
 * so that needs nothing beyond a sink that serializes the writes themselves.
 */
public abstract class RecoveryVerifier {

    /** Returns the number of blocks rewritten. Throws if any segment cannot be recovered. */
    public static int repair(Report report, RegionSource region, RegionSource fileSource, long fileBase,
                             long fileNewBase, BlockSink regionSink, BlockSink fileSink, Progress progress,
                             int threads) throws IOException {
        // The container and the alignment come from the report, so repair reads blocks through the
        // same mapping that verification used.
        RecoveryContainer container = report.container;
        RecoveryAlignment align = report.alignment;

        // Any unrepairable segment throws inside this loop, before any segment is repaired, so
        // nothing is written when even one segment cannot be recovered.
        List<RecoveryContainer.Segment> repairable = new ArrayList<RecoveryContainer.Segment>();
        long totalWork = 0;
        for (SegmentReport sr : report.segments) {
            if (!sr.needsRepair()) {
                continue;
            }
            if (!sr.isRepairable()) {
                throw new IOException("segment " + sr.segment.index + ": " + sr.damagedBlocks.length
                        + " damaged blocks, only " + sr.usableRecoveryBlocks + " usable recovery blocks");
            }
            repairable.add(sr.segment);
            // Work is estimated as all message bytes plus all recovery bytes. For example, 1048576
            // message bytes and 10 recovery blocks of 4096 give 1089536. Reading stops once the
            // decoder has enough, so progress can end below this total.
            totalWork += sr.segment.messageBytes + (long) sr.segment.recoveryBlocks * sr.segment.blockBytes;
        }
        // No decoder is created and progress is never reported when no segment needs repair.
        if (repairable.isEmpty()) {
            return 0;
        }
        Counter counter = new Counter(progress, totalWork);
        // The count is atomic because parallel segment jobs add to it concurrently.
        AtomicInteger rewritten = new AtomicInteger();

        // Parallel mode needs both several threads and several segments. Otherwise segments run in
        // order with the caller's sinks unwrapped and decoders in their non-shared mode.
        if (threads > 1 && repairable.size() > 1) {
            // The sinks are shared by all workers, so each one serializes its writes;
            // when region and file use the same sink, both share a single lock.
            final BlockSink sharedRegionSink = synchronizedSink(regionSink);
            // A null file sink means damaged recovery blocks are not regenerated.
            final BlockSink sharedFileSink = fileSink == null ? null
                    : fileSink == regionSink ? sharedRegionSink : synchronizedSink(fileSink);
            // Workers get per-task views r and f instead of the shared sources. The report entry
            // is looked up by seg.index, which matches how verify fills segments[seg.index].
            runParallel(threads, repairable.toArray(new RecoveryContainer.Segment[0]),
                    region, fileSource, (seg, r, f) ->
                            rewritten.addAndGet(repairSegment(container, report.segments[seg.index], r, f,
                                    fileBase, fileNewBase, align, sharedRegionSink, sharedFileSink, counter, true)));
        } else {
            for (RecoveryContainer.Segment seg : repairable) {
                rewritten.addAndGet(repairSegment(container, report.segments[seg.index], region, fileSource,
                        fileBase, fileNewBase, align, regionSink, fileSink, counter, false));
            }
        }
        return rewritten.get();
    }

    /**
     * Rebuilds one segment. It feeds the decoder intact source blocks first, then usable recovery
     * blocks, until it reports success. It then recovers each damaged source block, and each
     * damaged recovery block if fileSink is set, and writes only those that pass their checksum.
     * It returns the count of source blocks written.
     */
    private static int repairSegment(RecoveryContainer container, SegmentReport sr,
                                     RegionSource region, RegionSource fileSource, long fileBase, long fileNewBase,
                                     RecoveryAlignment align, BlockSink regionSink, BlockSink fileSink,
                                     Counter counter, boolean shared) throws IOException {
        RecoveryContainer.Segment seg = sr.segment;
        // Damaged indexes are flagged so the feed loop skips them; those blocks are exactly what
        // the decoder has to produce.
        boolean[] damagedData = new boolean[seg.blockCount];
        for (int idx : sr.damagedBlocks) {
            damagedData[idx] = true;
        }
        int rewritten = 0;
        // One buffer, blockBytes long, serves for every read and every recovered block; source
        // blocks may be shorter, as sourceBlockBytes gives their length.
        byte[] block = new byte[seg.blockBytes];
        CRC32 crc = new CRC32();
        // Bytes processed since the last Counter report.
        long done = 0;
        // Decoders running alongside other segment jobs are created in their shared mode.
        WirehairDecoder dec = shared
                ? Wirehair.createDecoder(seg.descriptor, true)
                : Wirehair.createDecoder(seg.descriptor);
        try {
            boolean recovered = false;
            // The loop stops as soon as addPacket returns true, so the remaining intact blocks are
            // never read.
            for (int j = 0; j < seg.blockCount && !recovered; j++) {
                if (damagedData[j]) {
                    continue; // reconstructed below from recovery packets
                }
                int len = seg.sourceBlockBytes(j);
                long carrierOff = seg.regionOffset + (long) j * seg.blockBytes;
                // Blocks unreadable at verify time were listed as damaged, so reaching an
                // unreadable block here means the region changed since verification.
                if (!align.readable(carrierOff, len)) {
                    throw new IOException("segment " + seg.index + " block " + j + " disappeared while repairing");
                }
                region.readFully(align.toFile(carrierOff), block, 0, len);
                recovered = dec.addPacket(j, block, 0, len);
                done += len;
                // Progress is reported once per 256 blocks (j = 255, 511, ...); Counter.add throws
                // if the run was canceled.
                if ((j & 0xFF) == 0xFF) {
                    counter.add(done);
                    done = 0;
                }
            }
            // Recovery packets use ids after the data ids, blockCount + i; blocks whose checksum
            // failed during verification are skipped.
            for (int i = 0; i < seg.recoveryBlocks && !recovered; i++) {
                if (!sr.recoveryOk[i]) {
                    continue;
                }
                fileSource.readFully(fileBase + seg.recoveryOffset + (long) i * seg.blockBytes, block, 0, seg.blockBytes);
                recovered = dec.addPacket(seg.blockCount + i, block, 0, seg.blockBytes);
                done += seg.blockBytes;
            }
            // The decoder never reported success after every intact block was offered.
            if (!recovered) {
                throw new IOException("segment " + seg.index + ": not enough intact data to repair ("
                        + sr.damagedBlocks.length + " damaged, " + sr.usableRecoveryBlocks + " recovery blocks)");
            }
            // Each recovered block is checked against the stored source CRC before it is written.
            // A failure throws, but blocks of this segment that were already written stay written.
            for (int j : sr.damagedBlocks) {
                int len = dec.recoverBlock(j, block, 0);
                crc.reset();
                crc.update(block, 0, len);
                if ((int) crc.getValue() != container.sourceCrc(seg, j)) {
                    throw new IOException("segment " + seg.index + " block " + j + ": recovered data fails its checksum");
                }
                // The sink receives the carrier offset regionOffset + j * blockBytes.
                regionSink.writeBlock(seg.regionOffset + (long) j * seg.blockBytes, block, 0, len);
                rewritten++;
            }
            // Regenerated recovery blocks are written relative to fileNewBase, while they were
            // read relative to fileBase.
            if (fileSink != null) {
                for (int i = 0; i < seg.recoveryBlocks; i++) {
                    if (sr.recoveryOk[i]) {
                        continue;
                    }
                    int len = dec.recoverPacket(seg.blockCount + i, block, 0);
                    crc.reset();
                    crc.update(block, 0, len);
                    if ((int) crc.getValue() != container.recoveryCrc(seg, i)) {
                        throw new IOException("segment " + seg.index + " recovery block " + i + ": regenerated data fails its checksum");
                    }
                    fileSink.writeBlock(fileNewBase + seg.recoveryOffset + (long) i * seg.blockBytes, block, 0, len);
                }
            }
        } catch (Throwable e) {
            // On any failure the decoder is closed, and a failure while closing is attached as
            // suppressed so the original exception is what propagates.
            if (dec != null) {
                try {
                    dec.close();
                } catch (Throwable suppressed) {
                    e.addSuppressed(suppressed);
                }
            }
            throw e;
        }
        // Success path: close the decoder, then flush the remaining progress; that flush can still
        // throw "canceled" after all writes are done.
        if (dec != null) {
            dec.close();
        }
        counter.add(done);
        return rewritten;
    }

    public static Report verify(RecoveryContainer container, RegionSource region, RegionSource fileSource, long fileBase,
                                RecoveryAlignment align, Progress progress, int threads) throws IOException {
        SegmentReport[] segments = new SegmentReport[container.segments.length];
        // The total covers every carrier byte plus every recovery byte, and verifySegment counts
        // each of them even when it is not read.
        Counter counter = new Counter(progress, container.protectedLength + container.totalRecoveryBytes());

        // Each segment writes only its own array slot, so parallel tasks need no further
        // coordination over the results.
        if (threads > 1 && container.segments.length > 1) {
            runParallel(threads, container.segments, region, fileSource, (seg, r, f) ->
                    segments[seg.index] = verifySegment(container, seg, r, f, fileBase, align, counter));
        } else {
            for (RecoveryContainer.Segment seg : container.segments) {
                segments[seg.index] = verifySegment(container, seg, region, fileSource, fileBase, align, counter);
            }
        }
        return new Report(container, segments, align);
    }

    private static SegmentReport verifySegment(RecoveryContainer container, RecoveryContainer.Segment seg,
                                               RegionSource region, RegionSource fileSource, long fileBase,
                                               RecoveryAlignment align, Counter counter) throws IOException {
        CRC32 crc = new CRC32();
        byte[] block = new byte[seg.blockBytes];
        // The damaged list starts empty and grows by doubling from 8 (8, 16, 32...); it is trimmed
        // to damagedCount at the end.
        int[] damaged = new int[0];
        int damagedCount = 0;
        int missing = 0;
        long done = 0;

        for (int i = 0; i < seg.blockCount; i++) {
            int len = seg.sourceBlockBytes(i);
            long carrierOff = seg.regionOffset + (long) i * seg.blockBytes;
            boolean ok = false;
            // A block outside the readable part of the alignment counts as both missing and
            // damaged; a readable block with a wrong CRC counts only as damaged.
            if (align.readable(carrierOff, len)) {
                region.readFully(align.toFile(carrierOff), block, 0, len);
                crc.reset();
                crc.update(block, 0, len);
                // CRC32.getValue holds the checksum in the low 32 bits of a long; the int cast
                // compares it with the stored int value.
                ok = (int) crc.getValue() == container.sourceCrc(seg, i);
            } else {
                missing++; // an unreadable block counts as missing as well as damaged
            }
            if (!ok) {
                if (damagedCount == damaged.length) {
                    damaged = Arrays.copyOf(damaged, Math.max(8, damaged.length * 2));
                }
                damaged[damagedCount++] = i;
            }
            // Bytes are counted even for unreadable blocks, so progress still reaches the planned
            // total.
            done += len;
            if ((i & 0xFF) == 0xFF) {
                counter.add(done);
                done = 0;
            }
        }

        boolean[] recoveryOk = new boolean[seg.recoveryBlocks];
        for (int i = 0; i < seg.recoveryBlocks; i++) {
            // A recovery block is checked only if it lies wholly inside the file. For example,
            // with fileBase 0, recoveryOffset 1000 and blockBytes 100, block 2 needs a length of
            // at least 1300; a truncated block stays marked unusable.
            if (fileBase + seg.recoveryOffset + (long) (i + 1) * seg.blockBytes <= fileSource.length()) {
                fileSource.readFully(fileBase + seg.recoveryOffset + (long) i * seg.blockBytes, block, 0, seg.blockBytes);
                crc.reset();
                crc.update(block, 0, seg.blockBytes);
                recoveryOk[i] = (int) crc.getValue() == container.recoveryCrc(seg, i);
            }
            done += seg.blockBytes;
        }
        counter.add(done);

        return new SegmentReport(seg, Arrays.copyOf(damaged, damagedCount), missing, recoveryOk);
    }

    /** One segment's share of a parallel job; each task gets its own reader views. */
    private interface SegmentTask {
        /**
         * Receives the segment together with views opened for this task, not the caller's shared
         * sources.
         */
        void run(RecoveryContainer.Segment segment, RegionSource region, RegionSource file) throws IOException;
    }

    /** Outcome of the blocks reported to {@link Progress#onBlock}. */
    public enum Status {
        /**
         * Counter reports every progress update with this value.
         */
        OK
    }

    /** Progress of verification and repair; may be {@code null}. */
    public interface Progress {
        /** True to cancel the run. */
        boolean shouldStop();

        /** {@code done} of {@code total} bytes processed; returning false cancels the run. */
        boolean onBlock(long done, long total, Status status);
    }

    /** Wraps a sink so concurrent segment jobs never interleave a block write. */
    private static BlockSink synchronizedSink(BlockSink delegate) {
        // Each wrapper gets its own lock; repair reuses one wrapper when both sinks are the same
        // object, so both kinds of write share one lock.
        final Object lock = new Object();
        return (offset, data, off, len) -> {
            synchronized (lock) {
                delegate.writeBlock(offset, data, off, len);
            }
        };
    }

    /**
     * Hands segments out to worker threads. Every segment task opens its own views of the
     * carrier and the container file, so concurrent tasks do not share seek positions.
     */
    private static void runParallel(int threads, RecoveryContainer.Segment[] segments,
                                    RegionSource region, RegionSource fileSource,
                                    SegmentTask task) throws IOException {
        AtomicInteger workerId = new AtomicInteger();
        // The pool never has more threads than segments. Threads are daemons so a stuck worker
        // does not keep the JVM alive.
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(threads, segments.length), r -> {
            Thread t = new Thread(r, "pfte-recovery-" + workerId.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        try {
            List<Future<Void>> futures = new ArrayList<Future<Void>>();
            for (RecoveryContainer.Segment seg : segments) {
                futures.add(pool.submit(() -> {
                    // The views are closed by try-with-resources whether the task succeeds or
                    // throws.
                    try (Views views = new Views(region, fileSource)) {
                        task.run(seg, views.region, views.file);
                        return null;
                    }
                }));
            }
            // Results are awaited in submission order; the first failure found this way is
            // rethrown, and the finally block stops the other tasks.
            for (Future<Void> f : futures) {
                try {
                    f.get();
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof IOException) {
                        throw (IOException) cause;
                    }
                    // Out-of-memory in a worker becomes an IOException that suggests fewer
                    // threads.
                    if (cause instanceof OutOfMemoryError) {
                        throw new IOException("out of memory during recovery processing"
                                + " (reduce the thread count): " + cause.getMessage(), cause);
                    }
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    // Any remaining cause, for example a checked exception that is not an
                    // IOException, is wrapped.
                    throw new IOException(cause.toString(), cause);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before reporting the interruption as an
                    // IOException.
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted");
                }
            }
        } finally {
            // shutdownNow drops queued tasks and interrupts running ones; the wait is bounded at
            // 60 seconds.
            pool.shutdownNow();
            try {
                pool.awaitTermination(60, TimeUnit.SECONDS);
            } catch (InterruptedException ignore) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Per-task views of the region and container sources. A source may yield itself as its
     * view; such a view is never closed here, only views opened for this task are.
     */
    private static final class Views implements Closeable {

        final RegionSource region;
        final RegionSource file;
        /**
         * The original sources are kept so close can tell opened views from sources that returned
         * themselves.
         */
        private final RegionSource origRegion;
        private final RegionSource origFile;

        Views(RegionSource region, RegionSource file) throws IOException {
            origRegion = region;
            origFile = file;
            // When file and region are the same source, the one region view serves both, so only
            // one handle is opened.
            RegionSource r = region.openView();
            RegionSource f;
            if (file == region) {
                f = r;
            } else {
                try {
                    f = file.openView();
                } catch (IOException | RuntimeException e) {
                    // If opening the file view fails, the region view already opened for this task
                    // is closed before rethrowing.
                    closeIfOwn(r, region);
                    throw e;
                }
            }
            this.region = r;
            this.file = f;
        }

        private static void closeIfOwn(RegionSource view, RegionSource origin) throws IOException {
            // Only a view that differs from its origin and is Closeable is closed; a source that
            // returned itself stays open for its owner.
            if (view != origin && view instanceof Closeable) {
                ((Closeable) view).close();
            }
        }

        @Override
        public void close() throws IOException {
            try {
                closeIfOwn(region, origRegion);
            } finally {
                // Skipped when both fields share one view, which would otherwise be closed twice.
                if (file != region) {
                    closeIfOwn(file, origFile);
                }
            }
        }
    }

    /**
     * Totals processed bytes across all segment jobs and fails once canceled.
     */
    private static final class Counter {

        private final Progress progress;
        private final long total;
        /**
         * Guarded by the instance lock through the synchronized add.
         */
        private long done;
        private boolean canceled;

        Counter(Progress progress, long total) {
            this.progress = progress;
            this.total = total;
        }

        /**
         * Once canceled, every later call throws and the Progress is no longer consulted; either a
         * shouldStop of true or an onBlock of false cancels.
         */
        synchronized void add(long bytes) throws IOException {
            done += bytes;
            if (progress != null && !canceled) {
                canceled = progress.shouldStop() || !progress.onBlock(done, total, Status.OK);
            }
            if (canceled) {
                throw new IOException("canceled");
            }
        }
    }

    /** Where a repaired block is written. */
    public interface BlockSink {
        void writeBlock(long offset, byte[] block, int off, int len) throws IOException;
    }

    public static final class Report {

        public final RecoveryContainer container;
        public final SegmentReport[] segments;
        public final RecoveryAlignment alignment;
        public final boolean regionLengthMismatch;
        public final int damagedBlocks;
        public final int missingBlocks;
        public final int damagedRecoveryBlocks;
        public final int damagedSegments;
        public final boolean repairable;

        Report(RecoveryContainer container, SegmentReport[] segments, RecoveryAlignment alignment) {
            this.container = container;
            this.segments = segments;
            this.alignment = alignment;
            // Set when the alignment reports carrier bytes that could not be mapped.
            this.regionLengthMismatch = alignment.missingBytes() > 0;

            int dmg = 0;
            int miss = 0;
            int dmgRecovery = 0;
            int dmgSegments = 0;
            // Stays true when no segment needs repair, so an intact report counts as repairable.
            boolean possible = true;
            for (SegmentReport sr : segments) {
                dmg += sr.damagedBlocks.length;
                miss += sr.missingBlocks;
                dmgRecovery += sr.damagedRecoveryBlocks;
                if (sr.needsRepair()) {
                    dmgSegments++;
                    possible &= sr.isRepairable();
                }
            }
            this.damagedBlocks = dmg;
            this.missingBlocks = miss;
            this.damagedRecoveryBlocks = dmgRecovery;
            this.damagedSegments = dmgSegments;
            this.repairable = possible;
        }

        /** True when the report is not repairable, the alignment search was limited, and not every block is damaged. */
        public boolean exhaustiveSearchMayHelp() {
            if (repairable || !alignment.searchLimited) {
                return false;
            }
            long totalBlocks = 0;
            for (SegmentReport sr : segments) {
                totalBlocks += sr.segment.blockCount;
            }
            // True only if at least one block passed its checksum under the current alignment.
            return damagedBlocks < totalBlocks;
        }

        public boolean isIntact() {
            // Intact also requires an exact alignment, so a shifted carrier with all checksums
            // passing is not intact.
            return damagedBlocks == 0 && damagedRecoveryBlocks == 0 && alignment.isExact();
        }

        /** Returns this report with its alignment marked as search-limited. */
        public Report withSearchLimited() {
            if (alignment.searchLimited) {
                return this;
            }
            // The segment reports are reused and the totals are recomputed from them.
            return new Report(container, segments, alignment.withSearchLimited());
        }
    }

    public static final class SegmentReport {

        public final RecoveryContainer.Segment segment;
        public final int[] damagedBlocks;
        public final int missingBlocks;
        public final boolean[] recoveryOk;
        public final int usableRecoveryBlocks;
        public final int damagedRecoveryBlocks;

        SegmentReport(RecoveryContainer.Segment segment, int[] damagedBlocks, int missingBlocks, boolean[] recoveryOk) {
            this.segment = segment;
            this.damagedBlocks = damagedBlocks;
            this.missingBlocks = missingBlocks;
            this.recoveryOk = recoveryOk;
            int usable = 0;
            for (boolean ok : recoveryOk) {
                if (ok) {
                    usable++;
                }
            }
            this.usableRecoveryBlocks = usable;
            // Recovery blocks that were not usable, whether their checksum failed or they lay
            // beyond the end of the file.
            this.damagedRecoveryBlocks = recoveryOk.length - usable;
        }

        /** Repairable when the usable recovery blocks cover every damaged block. */
        public boolean isRepairable() {
            // For example, 3 damaged blocks and 3 usable recovery blocks are repairable; 4 damaged
            // blocks are not.
            return damagedBlocks.length <= usableRecoveryBlocks;
        }

        public boolean needsRepair() {
            // A segment with only damaged recovery blocks still needs repair, so they can be
            // regenerated.
            return damagedBlocks.length > 0 || damagedRecoveryBlocks > 0;
        }
    }
}
