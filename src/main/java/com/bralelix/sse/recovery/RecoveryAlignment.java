package com.bralelix.sse.recovery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Byte-alignment model between a possibly damaged file and the protected region it should hold:
 * an ordered list of {@link Span spans}, each a run where {@code regionPosition = fileOffset + shift}.
 * The joints between spans mark bytes cut out of the file (the shift grows) or inserted into it
 * (the shift shrinks). A positive lead shift means the start of the region is missing; a negative
 * one means extra bytes precede it.
 */
public final class RecoveryAlignment {

    /** One run of the alignment: region bytes {@code [regionFrom, regionTo)} read from file
     * offset {@code regionFrom - shift}. */
    public static final class Span {
        /** First region position covered by this run. */
        public final long regionFrom;
        /** One past the last region position covered by this run. */
        public final long regionTo;
        /** {@code regionPosition = fileOffset + shift} throughout this run. */
        public final long shift;

        Span(long regionFrom, long regionTo, long shift) {
            this.regionFrom = regionFrom;
            this.regionTo = regionTo;
            this.shift = shift;
        }
    }

    /** Progress sink for the alignment search; may be {@code null}. */
    public interface ScanProgress {
        /** Search advancement of {@code total}; returning {@code false} cancels the search with an
         * {@link java.io.IOException}. */
        boolean onScan(long scanned, long total);

        /** Called once per walk before its first {@link #onScan onScan}. {@code phase} is 0 for the
         * walk over the missing bytes (progress in bytes of the missing length) and 1 for the
         * both-ways walk (progress in probes of its probe budget). */
        default void onScanPhase(int phase) {}
    }

    /** Spans sorted by ascending {@code regionFrom}. */
    public final Span[] spans;
    /** Bytes available in the file. */
    public final long available;
    /** Length of the protected region. */
    public final long protectedLength;

    /** {@code true} when the alignment was chosen by block-CRC sampling or found by a walk;
     * {@code false} for a plain placement. */
    public final boolean detected;
    /** {@code true} when the alignment was reconstructed by a walk over the file. */
    public final boolean scanned;
    /** {@code true} once a walk was attempted for this alignment. */
    public final boolean walked;
    /** {@code true} when a range cap, probe budget or time budget cut the search short. */
    public final boolean searchLimited;

    private RecoveryAlignment(Span[] spans, long available, long protectedLength,
                              boolean detected, boolean scanned, boolean walked, boolean searchLimited) {
        this.spans = spans;
        this.available = available;
        this.protectedLength = protectedLength;
        this.detected = detected;
        this.scanned = scanned;
        this.walked = walked;
        this.searchLimited = searchLimited;
    }

    // ---- construction ------------------------------------------------------------------------

    /** A single unshifted span for a file exactly as long as the region. */
    public static RecoveryAlignment exact(long protectedLength) {
        return of(0L, protectedLength, protectedLength);
    }

    /** A single-shift alignment {@code regionPosition = fileOffset + shift}, not detected
     * ({@code detected=false}). */
    public static RecoveryAlignment of(long shift, long available, long protectedLength) {
        return new RecoveryAlignment(oneSpan(shift, available), available, protectedLength,
                false, false, false, false);
    }

    /** The placement that keeps the end of the region at the end of the file: lead shift
     * {@code protectedLength - available}. */
    public static RecoveryAlignment ofEmbedded(RecoveryContainer container, long available) {
        // For example, a 1000-byte region in a 1200-byte file gets lead shift -200.
        return of(container.protectedLength - available, available, container.protectedLength);
    }

    private static Span[] oneSpan(long shift, long available) {
        // For example, shift -100 with 1100 bytes available gives the span [0, 1000). Shift 300
        // with 700 bytes available gives [300, 1000), with 300 bytes missing at the start.
        return new Span[] { new Span(Math.max(shift, 0L), available + shift, shift) };
    }

    // ---- construction: detection -------------------------------------------------------------

    /**
     * Derives the alignment for a whole file. An exact-length file is trusted when its sample and
     * edges verify; otherwise the better of the two single-shift placements is tried, and a
     * {@link Walk} reconstructs the alignment when that does not settle. With {@code deep} the
     * shortcut is skipped and the walk always runs.
     *
     * @return the alignment, or {@code null} when no placement has enough matching blocks.
     */
    private static RecoveryAlignment detect(RegionSource source, long available, RecoveryContainer container,
                                    ScanProgress progress, boolean deep, boolean[] gaveUp) throws IOException {
        long protectedLength = container.protectedLength;

        if (available == protectedLength) {
            RecoveryAlignment exact = exact(protectedLength);
            int[] exactSample = sample(source, container, exact);
            if (deep || !settles(source, container, exact, exactSample)) {
                // A surplus of 0 means only the both-ways walk runs.
                RecoveryAlignment walked = walkFile(source, available, container, 0L, exactSample, progress, gaveUp);
                // The walk result replaces the exact placement only when it found something.
                // Either way the alignment is marked walked.
                return (walked != null ? walked : exact).withWalked(gaveUp[0]);
            }
            return exact;
        }

        // Two single-shift candidates: region start at file start (head kept) or region end at
        // file end (tail kept). The one with more matching sampled blocks wins, the head on a tie.
        RecoveryAlignment tailKept = of(protectedLength - available, available, container.protectedLength);
        RecoveryAlignment headKept = of(0L, available, protectedLength);

        int[] headKeptSample = sample(source, container, headKept);
        int[] tailKeptSample = sample(source, container, tailKept);
        boolean headKeptBest = headKeptSample[1] >= tailKeptSample[1];
        RecoveryAlignment chosen = headKeptBest ? headKept : tailKept;
        int[] chosenSample = headKeptBest ? headKeptSample : tailKeptSample;
        RecoveryAlignment candidate =
                new RecoveryAlignment(chosen.spans, available, container.protectedLength, true, false, false, false);
        if (!deep && settles(source, container, candidate, chosenSample)) return candidate;

        // Only a file shorter than the region has missing bytes for the one-way walk.
        long surplus = available < protectedLength ? protectedLength - available : 0L;
        RecoveryAlignment walk = walkFile(source, available, container, surplus, chosenSample, progress, gaveUp);
        if (walk != null) return walk.withWalked(gaveUp[0]);
        // No walk result: keep the candidate if at least half of its sampled blocks match.
        if (chosenSample[0] > 0 && chosenSample[1] * 2 >= chosenSample[0]) return candidate.withWalked(gaveUp[0]);
        // A limited search with some matching blocks still leaves the candidate as a claim.
        if (gaveUp[0] && chosenSample[1] > 0) return candidate.withWalked(true);
        return null;
    }

    /**
     * Derives the alignment for an embedded region: starts from {@link #ofEmbedded} and falls back
     * to a {@link Walk} when its sample and edges do not settle (or always with {@code deep}).
     */
    private static RecoveryAlignment detectEmbedded(RegionSource source, RecoveryContainer container, long available,
                                            ScanProgress progress, boolean deep, boolean[] gaveUp) throws IOException {
        RecoveryAlignment front = ofEmbedded(container, available);
        int[] sample = sample(source, container, front);
        if (!deep && settles(source, container, front, sample)) return front;
        long surplus0 = available < container.protectedLength ? container.protectedLength - available : 0L;
        RecoveryAlignment walk = walkFile(source, available, container, surplus0, sample, progress, gaveUp);
        return (walk != null ? walk : front).withWalked(gaveUp[0]);
    }

    /**
     * Checks the blocks at both ends of the alignment: up to two readable blocks from its start and
     * two from its end (at most eight tried each). An unreadable block is skipped; a readable one
     * that does not match its CRC fails the alignment.
     */
    private static boolean edgesVerify(RegionSource source, RecoveryContainer container, RecoveryAlignment alignment) throws IOException {
        BlockIndex idx = new BlockIndex(container);
        long total = idx.total();
        // With no blocks there is nothing that can fail.
        if (total == 0L) return true;
        CRC32 crc = new CRC32();
        byte[][] scratch = { new byte[0] };         // boxed so checkUnder's growing buffer persists
        // Leading edge.
        int ok = 0;
        int tries = 0;
        for (long block = idx.firstAtOrAfter(alignment.spans[0].regionFrom);
             block < total && ok < 2 && tries < 8; block++, tries++) {
            int r = checkUnder(source, container, idx, alignment, block, crc, scratch);
            if (r == 0) return false;
            if (r > 0) ok++;
        }
        // Trailing edge, clamped to the protected region.
        ok = 0; tries = 0;
        long tailCap = alignment.regionEnd();
        // firstAtOrAfter(end) - 1 is the last block starting before the end, with the end clamped
        // to [0, protectedLength]. A block running past the file reads as unreadable and is
        // skipped within the eight tries.
        for (long block = idx.firstAtOrAfter(Math.min(Math.max(tailCap, 0L), container.protectedLength)) - 1;
             block >= 0L && ok < 2 && tries < 8; block--, tries++) {
            int r = checkUnder(source, container, idx, alignment, block, crc, scratch);
            if (r == 0) return false;
            if (r > 0) ok++;
        }
        return true;
    }

    /** 1 = the block matched its CRC, 0 = the alignment covers it but it does not match,
     * -1 = the alignment cannot read it. {@code scratch[0]} is a reusable buffer grown as needed. */
    private static int checkUnder(RegionSource source, RecoveryContainer container, BlockIndex idx,
                                  RecoveryAlignment alignment, long block, CRC32 crc, byte[][] scratch) throws IOException {
        int s = idx.segmentIndex(block);
        RecoveryContainer.Segment seg = container.segments[s];
        int b = (int) (block - idx.first[s]);
        int len = seg.sourceBlockBytes(b);
        long regionPos = seg.regionOffset + (long) b * seg.blockBytes;
        if (!alignment.readable(regionPos, len)) return -1;
        byte[] buf = scratch[0];
        if (buf.length < len) scratch[0] = buf = new byte[len];
        source.readFully(alignment.toFile(regionPos), buf, 0, len);
        crc.reset();
        crc.update(buf, 0, len);
        return (int) crc.getValue() == container.sourceCrc(seg, b) ? 1 : 0;
    }

    /** At least one sampled block, all of them matching, and the edge blocks verify. */
    private static boolean settles(RegionSource source, RecoveryContainer container, RecoveryAlignment alignment,
                                   int[] sample) throws IOException {
        return sample[0] > 0 && sample[1] == sample[0] && edgesVerify(source, container, alignment);
    }

    // ---- construction: verification → report ------------------------------------------------

    /** Detects the alignment, verifies under it, and on an unrepairable damaged verdict retries
     * with a deep search, keeping the better report. */
    public static RecoveryVerifier.Report verifyAligned(RecoveryContainer container, RegionSource source,
            RegionSource copy, long available, boolean embedded, RecoveryVerifier.Progress progress,
            int stripeBuf, ScanProgress scanProgress) throws IOException {
        long fileSize = source.length();
        boolean[] gaveUp = new boolean[1];
        RecoveryAlignment alignment = embedded
                ? detectEmbedded(source, container, available, scanProgress, false, gaveUp)
                : detect(source, fileSize, container, scanProgress, false, gaveUp);
        // When no placement qualifies, verification still runs under shift 0 over the whole file.
        if (alignment == null) alignment = of(0L, fileSize, container.protectedLength).withWalked(gaveUp[0]);
        RecoveryVerifier.Report report = RecoveryVerifier.verify(container, source, copy,
                available, alignment, progress, stripeBuf);
        // A walked alignment has already been searched, so a deep retry would repeat that search.
        if (report.repairable || report.isIntact() || alignment.walked) return report;
        // Redo the search without the sample shortcut; only a walked result is considered.
        RecoveryAlignment deep = embedded
                ? detectEmbedded(source, container, available, scanProgress, true, gaveUp)
                : detect(source, fileSize, container, scanProgress, true, gaveUp);
        if (deep != null && deep.scanned) {
            RecoveryVerifier.Report deepReport = RecoveryVerifier.verify(container, source, copy,
                    available, deep, progress, stripeBuf);
            // Take it if it is repairable or has strictly fewer damaged blocks.
            if (deepReport.repairable || deepReport.damagedBlocks < report.damagedBlocks) return deepReport;
        }
        // The limited mark comes from the last search that ran.
        return gaveUp[0] ? report.withSearchLimited() : report;
    }

    // ---- walk --------------------------------------------------------------------------------

    /**
     * Runs up to two walks. With a {@code surplus} of missing bytes, a walk looks for cuts within
     * that surplus (given up at once when the surplus exceeds what recovery could repair); unless
     * it ended without any futile step, a both-ways walk over {@link #searchRange} follows. A walk
     * result is kept only if the original sample does not beat its sample; the second one replaces
     * the first only with fewer unexplained blocks. {@code gaveUp[0]} reports whether the last walk
     * was limited.
     */
    private static RecoveryAlignment walkFile(RegionSource source, long available, RecoveryContainer container,
                                              long surplus, int[] sample, ScanProgress progress, boolean[] gaveUp) throws IOException {
        RecoveryAlignment.Walk phase;
        long wasted = 0L;
        RecoveryAlignment fromLead = null;
        if (surplus > 0) {
            // More missing bytes than the spare recovery blocks could rebuild means no walk is run
            // at all.
            if (surplus > repairableBlocks(container) * container.nominalBlockBytes) return null;
            phase = new Walk(source, available, container, surplus, false,
                    (surplus + repairableBlocks(container) + 64L) * 2L, progress);
            RecoveryAlignment leadWalk = phase.run();
            if (leadWalk != null && !beats(sample, sample(source, container, leadWalk))) fromLead = leadWalk;
            wasted = phase.unexplained;
            gaveUp[0] = phase.limited;
            // No futile step means every failure was explained by the one-way walk, so the
            // both-ways walk is skipped.
            if (phase.futile == 0) return fromLead;
        }
        long maxLead = searchRange(container, available);
        if (maxLead > 0) {
            phase = new Walk(source, available, container, maxLead, true,
                    (repairableBlocks(container) + maxLead + 64L) * 4L, progress);
            RecoveryAlignment suffixWalk = phase.run();
            // From here gaveUp reflects only the both-ways walk.
            gaveUp[0] = phase.limited;
            if (suffixWalk != null && !beats(sample, sample(source, container, suffixWalk))
                    && (fromLead == null || phase.unexplained < wasted)) return suffixWalk;
        }
        return fromLead;
    }

    /** Recovery blocks beyond two per segment, summed over all segments. */
    private static long repairableBlocks(RecoveryContainer container) {
        long spare = 0L;
        for (RecoveryContainer.Segment seg : container.segments) {
            if (seg.recoveryBlocks > 2) spare += seg.recoveryBlocks - 2;
        }
        return spare;
    }

    /** The both-ways search range: the larger of file and region length, capped at 256 MiB. */
    private static long searchRange(RecoveryContainer container, long available) {
        long protectedLength = container.protectedLength;
        return Math.min(Math.max(available, protectedLength), 1L << 28);
    }

    /**
     * Samples up to 64 body blocks spread evenly over all segments and checks those the alignment
     * can read against their CRCs. Returns {@code {tested, matching}}.
     */
    private static int[] sample(RegionSource source, RecoveryContainer container, RecoveryAlignment alignment) throws IOException {
        RecoveryContainer.Segment[] segs = container.segments;
        long blocks = 0L;
        for (RecoveryContainer.Segment s : segs) blocks += s.blockCount;
        if (blocks == 0L) return new int[] { 0, 0 };
        // For example, 6400 blocks give a stride of 100. Unreadable blocks are passed over without
        // counting, so more than 64 indices may be visited.
        long stride = Math.max(1L, blocks / 64L);
        CRC32 crc32 = new CRC32();
        int tested = 0;
        int clean = 0;
        byte[] buf = null;
        for (long g = 0L; g < blocks && tested < 64; g += stride) {
            // Global block index g → segment and block within it
            long idx = g;
            RecoveryContainer.Segment seg = null;
            for (RecoveryContainer.Segment s : container.segments) {
                if (idx < s.blockCount) { seg = s; break; }
                idx -= s.blockCount;
            }
            if (seg == null) break;
            int b = (int) idx;
            int len = seg.sourceBlockBytes(b);
            long off = seg.regionOffset + (long) seg.blockBytes * b;
            if (!alignment.readable(off, len)) continue;
            if (buf == null || buf.length < len) buf = new byte[len];
            source.readFully(alignment.toFile(off), buf, 0, len);
            tested++;
            crc32.reset();
            crc32.update(buf, 0, len);
            // CRC32.getValue holds an unsigned 32-bit value in a long. The cast keeps its low 32
            // bits for comparison with the stored int.
            if ((int) crc32.getValue() == container.sourceCrc(seg, b)) clean++;
        }
        return new int[] { tested, clean };
    }

    /** {@code incumbent}'s share of matching blocks is strictly higher than {@code challenger}'s
     * (never when {@code incumbent} tested nothing). */
    private static boolean beats(int[] incumbent, int[] challenger) {
        int tested = incumbent[0];
        // The matching ratios are compared by cross-multiplication. A challenger that tested
        // nothing gives 0 > 0 and is never beaten.
        return tested > 0 && (long) incumbent[1] * challenger[0] > (long) challenger[1] * tested;
    }

    // ---- alignment queries -------------------------------------------------------------------

    public long cutAt(int i)   { return spans[i].regionTo; }
    public long cutSize(int i) { return Math.abs(stepAt(i)); }
    public String describe() {
        if (isExact()) return "";
        StringBuilder s = new StringBuilder();
        if (missingAtStart() > 0)         append(s, missingAtStart() + " B missing at the start");
        if (extraAtStart() > 0)           append(s, extraAtStart() + " B of extra data before the protected region");
        if (missingInMiddle() > 0)        append(s, describeSteps(true));
        if (extraInMiddle() > 0)          append(s, describeSteps(false));
        if (missingAtEnd() > 0)           append(s, missingAtEnd() + " B missing at the end");
        if (extraAtEnd() > 0)             append(s, extraAtEnd() + " B of extra data after the protected region");
        return s.toString();
    }
    /** Bytes of the protected region absent from the file. */
    public long missingBytes()   { return missingAtStart() + missingInMiddle() + missingAtEnd(); }
    public long extraAtEnd()     { return regionEnd() > protectedLength ? regionEnd() - protectedLength : 0; }
    public long extraAtStart()   { return leadShift() < 0 ? -leadShift() : 0; }
    public long extraInMiddle()  { long b = 0; for (int i = 0; i + 1 < spans.length; i++) if (stepAt(i) < 0) b -= stepAt(i); return b; }
    public int holeCount()       { return spans.length - 1; }

    public boolean isContiguous() { return spans.length <= 1; }

    /** {@code true} only when the whole protected region is present byte-exact. */
    public boolean isExact() { return isContiguous() && leadShift() == 0 && available == protectedLength; }
    public long leadShift()        { return spans[0].shift; }
    public long missingAtEnd()     { return regionEnd() < protectedLength ? protectedLength - regionEnd() : 0; }
    public long missingAtStart()   { return leadShift() > 0 ? leadShift() : 0; }
    public long missingInMiddle()  { long b = 0; for (int i = 0; i + 1 < spans.length; i++) if (stepAt(i) > 0) b += stepAt(i); return b; }

    /** Whether {@code length} region bytes at {@code regionPos} lie in one span and wholly within
     * the file. */
    public boolean readable(long regionPos, int length) {
        Span s = spanAt(regionPos);
        if (s == null || regionPos + length > s.regionTo) return false;
        long fo = regionPos - s.shift;
        // Both ends must map inside the file, even when the span itself extends past it.
        return fo >= 0 && fo + length <= available;
    }
    public long regionEnd() { return spans[spans.length - 1].regionTo; }
    public Span spanAt(long regionPos) {
        for (Span s : spans) if (regionPos >= s.regionFrom && regionPos < s.regionTo) return s;
        return null;
    }

    // ---- alignment movers (helpers) ----------------------------------------------------------

    /** Change in shift across joint {@code i} (negative ⇒ bytes inserted before it). */
    public long stepAt(int i) { return spans[i + 1].shift - spans[i].shift; }

    /**
     * Zero steps are counted for neither kind.
     */
    public int stepCount(boolean missing) { int c = 0; for (int i = 0; i + 1 < spans.length; i++) if (stepAt(i) != 0 && (stepAt(i) > 0) == missing) c++; return c; }
    /** Shift of the final run. */
    public long tailShift() { return spans[spans.length - 1].shift; }
    /**
     * Uses the shift of the last span starting at or before regionPos. Positions before the first
     * span use the lead shift, and positions in a gap use the preceding span's shift.
     */
    public long toFile(long regionPos) { long s = leadShift(); for (Span span : spans) { if (regionPos < span.regionFrom) break; s = span.shift; } return regionPos - s; }

    @Override public String toString() {
        return "RecoveryAlignment{" + "spans=" + spans.length + ", lead=" + leadShift()
                + ", available=" + available + ", protected=" + protectedLength
                + (describe().isEmpty() ? "" : ", " + describe()) + '}';
    }

    /** Same alignment marked as walked, and as search-limited when {@code limited}. */
    private RecoveryAlignment withWalked(boolean limited) {
        RecoveryAlignment r = withWalked();
        return limited ? r.withSearchLimited() : r;
    }

    private RecoveryAlignment withWalked() {
        return walked ? this : new RecoveryAlignment(spans, available, protectedLength,
                detected, scanned, true, searchLimited);
    }

    /** Same alignment with the search-limited mark set. */
    RecoveryAlignment withSearchLimited() {
        return searchLimited ? this :
                new RecoveryAlignment(spans, available, protectedLength, detected, scanned, walked, true);
    }

    private static void append(StringBuilder sb, String part) {
        if (sb.length() > 0) sb.append(", ");
        sb.append(part);
    }

    private String describeSteps(boolean missing) {
        int total = stepCount(missing);
        StringBuilder sb = new StringBuilder();
        sb.append(total).append(missing
                ? " gap(s) cut out of the middle ("
                : " run(s) of data inserted into the middle (");
        long bytes = missing ? missingInMiddle() : extraInMiddle();
        sb.append(bytes).append(" B");
        int named = 0;
        // Names at most the first three joints of the requested kind, each by size and region
        // position.
        for (int i = 0; i < holeCount() && named < 3; i++) {
            if (stepAt(i) == 0 || (stepAt(i) > 0) != missing) continue;
            sb.append(named == 0 ? ": " : ", ").append(cutSize(i)).append(" B at ").append(cutAt(i));
            named++;
        }
        if (total > named) sb.append(", and ").append(total - named).append(" more");
        return sb.append(')').toString();
    }

    // ---- walk & its helpers ------------------------------------------------------------------

    /**
     * Reconstructs a multi-span alignment block by block: follows the current shift as far as the
     * body blocks match their CRCs, then searches for the shift step (a cut, or with
     * {@code bothWays} also an insert) that makes the following blocks match again, recording a
     * span at every change. With {@code bothWays} it first searches the lead shift, checks runs
     * at checkpoints and stops after 20 seconds.
     */
    private static final class Walk {
        int cheapSkips;
        int futile;
        boolean limited;
        private boolean phaseSent;
        long probes;
        private RollingCrc32.Tables rollA;
        private RollingCrc32.Tables rollB;
        long unexplained;
        private final CRC32 crc = new CRC32();
        private byte[] buf = new byte[0];
        private byte[] rollBuf = new byte[0];
        private final RegionSource region;
        private final RecoveryContainer container;
        private final BlockIndex bi;
        private final long available;
        private final long missing;
        private final long range;
        private final boolean rangeCapped;
        private final boolean bothWays;
        private final long probeCap;
        private final ScanProgress progress;
        private final long deadline;
        private final long checkpointStep;

        Walk(RegionSource region, long available, RecoveryContainer container, long range, boolean bothWays,
             long probeCap, ScanProgress progress) {
            this.region = region;
            this.container = container;
            this.bi = new BlockIndex(container);
            this.available = available;
            long protectedLength = container.protectedLength;
            this.missing = available < protectedLength ? protectedLength - available : 0L;
            this.range = range;
            // Set when searchRange's 256 MiB cap left the range below the larger of file and
            // region length.
            this.rangeCapped = bothWays && range < Math.max(available, protectedLength);
            this.bothWays = bothWays;
            this.probeCap = probeCap;
            this.progress = progress;
            // Only the both-ways walk has the 20-second deadline; the one-way walk is bounded by
            // its probe cap alone.
            this.deadline = bothWays ? System.nanoTime() + 20000000000L : Long.MAX_VALUE;
            long minSpare = Long.MAX_VALUE;
            for (RecoveryContainer.Segment seg : container.segments) {
                minSpare = Math.min(minSpare, Math.max(0, seg.recoveryBlocks - 2));
            }
            // The spacing is at most total/128, at most half the smallest per-segment spare, and
            // never below 1. For example, 10000 blocks and a smallest spare of 30 give 15.
            this.checkpointStep = Math.max(1L, Math.min(bi.total() / 128L, minSpare / 2L));
        }

        /** Rolling-CRC tables for a window size; the last two sizes are cached. */
        private RollingCrc32.Tables rollFor(int window) {
            // Block lengths can differ (sourceBlockBytes is per block), and a table rebuild is
            // expensive, so two window sizes are kept rather than one.
            RollingCrc32.Tables a = rollA;
            if (a != null && a.window == window) return a;
            RollingCrc32.Tables b = rollB;
            if (b != null && b.window == window) return b;
            rollB = a;
            return rollA = new RollingCrc32.Tables(window);
        }

        long findLead() throws IOException {
            return searchRun(0L, 0L, range, true, true);
        }

        /** Searches the shift step after {@code block}, at most {@code limit} bytes away. */
        long findStep(long block, long shift, long limit) throws IOException {
            long total = bi.total();
            long from = bi.startOf(Math.min(block + 1L, total));
            // A one-way walk can only cut bytes not yet accounted for. For example, missing 10000
            // with shift 4000 already taken leaves a reach of 6000.
            long reach = Math.min(limit, bothWays ? range : Math.max(missing - shift, 0L));
            if (bi.firstAtOrAfter(from) >= total) return 0L;
            // Under this shift the position after block already lies beyond the file end, so a
            // failure here is truncation, not a step.
            if (from - shift >= available) return 0L;
            long step = searchRun(from, shift, reach, bothWays, false);
            // The search counts as limited only when the range was capped and the caller's limit
            // reached past it.
            if (step == 0L && rangeCapped && limit > range) limited = true;
            return step;
        }

        /** The block or one of the two after it matches under {@code shift}. */
        boolean holds(long block, long shift) throws IOException {
            // Up to two damaged blocks in a row are tolerated, so isolated damage does not end a
            // run in lastGood.
            if (ok(block, shift)) return true;
            long total = bi.total();
            for (long k = 1L; k <= 2L; k++) {
                long next = block + k;
                if (next >= total) break;
                if (ok(next, shift)) return true;
            }
            return false;
        }

        /** Binary search for the last block in {@code [lo, hi]} that still {@link #holds}. */
        long lastGood(long lo, long hi, long shift) throws IOException {
            // Returns lo - 1 when no block holds. The bisection assumes holds is true up to one
            // block and false after it; validateRun rechecks this at checkpoints.
            long last = lo - 1L;
            while (lo <= hi) {
                long mid = lo + (hi - lo) / 2L;
                if (holds(mid, shift)) {
                    last = mid;
                    lo = mid + 1L;
                } else {
                    hi = mid - 1L;
                }
            }
            return last;
        }

        /** The block lies in the file under {@code shift} and matches its CRC. */
        boolean ok(long block, long shift) throws IOException {
            int s = bi.segmentIndex(block);
            RecoveryContainer.Segment seg = container.segments[s];
            int b = (int) (block - bi.first[s]);
            int len = seg.sourceBlockBytes(b);
            long fileOffset = seg.regionOffset + (long) b * seg.blockBytes - shift;
            if (fileOffset < 0L || len + fileOffset > available) return false;
            if (buf.length < len) buf = new byte[len];
            region.readFully(fileOffset, buf, 0, len);
            crc.reset();
            crc.update(buf, 0, len);
            return (int) crc.getValue() == container.sourceCrc(seg, b);
        }

        boolean outOfTime() {
            return bothWays && System.nanoTime() >= deadline;
        }

        void reportStep(long shift, long step) throws IOException {
            if (progress == null) return;
            if (!phaseSent) {
                phaseSent = true;
                progress.onScanPhase(bothWays ? 1 : 0);
            }
            // Phase 0 reports bytes out of missing; phase 1 reports probes out of probeCap. Both
            // are clamped so they never exceed the total.
            boolean go = bothWays
                    ? progress.onScan(Math.min(probes, probeCap), probeCap)
                    : progress.onScan(Math.min(Math.max(shift, 0L) + step, missing), missing);
            if (!go) throw new IOException("canceled");
        }

        /** Next block after {@code block} that matches under {@code shift}, probing at growing
         * distances; {@code total} when none is found. */
        long resumeAt(long block, long shift) throws IOException {
            long total = bi.total();
            // Near distances are tried one by one, then 16, 32, 64 and so on. A long damaged
            // stretch costs few probes, but the match returned may lie past the first one.
            long[] near = { 1L, 2L, 3L, 4L, 6L, 8L };
            for (long d : near) {
                long next = block + d;
                if (next >= total) return total;
                if (ok(next, shift)) return next;
            }
            for (long d = 16L; ; d *= 2L) {
                long next = block + d;
                if (next >= total) return total;
                if (ok(next, shift)) return next;
            }
        }

        RecoveryAlignment run() throws IOException {
            long total = bi.total();
            if (total == 0L) return null;
            List<Span> spans = new ArrayList<>();
            long shift = 0L;
            // The both-ways walk checks the lead at shift 0 first. A match again within 8 blocks
            // is treated as damage at the start rather than a lead shift.
            if (bothWays && !verifies(0L)) {
                long resume = resumeAt(0L, 0L);
                if (resume >= total || resume > 8L) shift = findLead();
            }
            // With a positive lead the region start is absent, so the first span begins at region
            // position shift.
            long from = Math.max(shift, 0L);            // region start of the current span
            long block = bi.firstAtOrAfter(from);
            while (block < total) {
                long lastBlock = total - 1L;
                long good = validateRun(block, lastGood(block, lastBlock, shift), shift);
                if (good >= lastBlock) break;
                long bad = good + 1L;
                // The block after the failing one starts past the file end under this shift. The
                // rest is truncation, and the final span added after the loop covers it.
                if (bi.startOf(good + 2L) - shift >= available) break;
                block = resumeAt(bad, shift);
                // Blocks match again within 8 under the same shift, so this is damage rather than
                // a step. cheapSkips caps such skips at 1024.
                if (block < total && block - bad <= 8L) {
                    // A few damaged blocks under the same shift: skip them.
                    unexplained += block - bad;
                    if (++cheapSkips > 1024) break;
                    continue;
                }
                // A step has to fall between the failure and where the shift matched again, plus
                // one nominal block. With no resume there is no bound.
                long limit = block < total
                        ? bi.startOf(block) - bi.startOf(bad) + container.nominalBlockBytes
                        : Long.MAX_VALUE;
                long step = 0L;
                long at = bad;
                // A one-way walk looks for cuts only while the shift is still below the missing
                // byte count.
                if (bothWays || shift < missing) {
                    // Because holds tolerates two bad blocks, the step may lie up to three blocks
                    // past good, but never at or past the resume block.
                    long lastTry = Math.min(good + 3L, Math.min(block, total) - 1L);
                    for (at = bad; at <= lastTry; at++) {
                        if (bi.startOf(at + 1L) - shift >= available) break;
                        step = findStep(at, shift, limit);
                        if (step != 0L) break;
                    }
                }
                if (step == 0L) {
                    if (++futile > 64) break;
                    // With no resume and no step, the walk moves at least two blocks past good so
                    // the loop still advances.
                    if (block >= total) block = Math.max(at, good + 2L);
                    unexplained += block - bad;
                } else {
                    // The finished span ends where the step was found; an empty span is not
                    // recorded.
                    if (bi.startOf(at) > from) spans.add(new Span(from, bi.startOf(at), shift));
                    shift += step;
                    while (at < total && !ok(at, shift)) at++;
                    // A cut of step bytes is expected to cost ceil(step / nominalBlockBytes) + 1
                    // blocks, and an insert one block. For example, a 10000-byte cut with
                    // 4096-byte blocks expects 4. Only skips beyond that count as unexplained.
                    long expected = (step > 0L
                            ? (step + container.nominalBlockBytes - 1L) / container.nominalBlockBytes
                            : 0L) + 1L;
                    long skipped = at - bad;
                    if (skipped > expected) unexplained += skipped - expected;
                    if (at >= total) break;
                    from = bi.startOf(at);
                    block = at;
                }
            }
            // The last span runs to the file end under the final shift, which may lie past
            // protectedLength.
            spans.add(new Span(from, available + shift, shift));
            // A single span at shift 0 is just the plain placement, so the walk reports no result.
            if (spans.size() < 2 && spans.get(0).shift == 0L) return null;
            return new RecoveryAlignment(spans.toArray(new Span[0]), available, container.protectedLength,
                    true, true, true, false);
        }

        /**
         * Slides a window of the block's size over the file and returns the first offset in
         * {@code [lo, hi]} whose window CRC equals the block's, or 0. {@code dir > 0} looks
         * forward from {@code base}, otherwise backward.
         */
        long screenBlock(long block, long base, long lo, long hi, int dir) throws IOException {
            int s = bi.segmentIndex(block);
            RecoveryContainer.Segment seg = container.segments[s];
            int b = (int) (block - bi.first[s]);
            int len = seg.sourceBlockBytes(b);
            int want = container.sourceCrc(seg, b);
            if (len <= 0) return 0L;
            long from;
            long to;
            if (dir > 0) {
                // Forward, the window lies at file offset base + d. So d must keep it within [0,
                // available - len].
                from = Math.max(lo, -base);
                to = Math.min(hi, available - len - base);
            } else {
                // Backward, the window lies at base - d. So d must be at most base and at least
                // len + base - available.
                from = Math.max(lo, len + base - available);
                to = Math.min(hi, base);
            }
            // A return of 0 means nothing was found. searchRun always starts at distance 1, so a
            // real hit is never 0.
            if (from > to || to < 0L) return 0L;
            if (from < lo) from = lo;
            RollingCrc32.Tables tables = rollFor(len);
            int count;
            for (; from <= to; from += count) {
                if (outOfTime()) {
                    limited = true;
                    return 0L;
                }
                // Up to 1 MiB read per chunk.
                count = (int) Math.min(to - from + 1L, Math.max(1, 1048576 - len) + 1L);
                // Backward, the read starts at the lowest offset needed, base - (from + count -
                // 1). That puts distance from at buffer index last.
                long readAt = dir > 0 ? base + from : base - (count + from - 1L);
                int last = count - 1;
                int readLen = last + len;
                if (rollBuf.length < readLen) rollBuf = new byte[readLen];
                region.readFully(readAt, rollBuf, 0, readLen);
                // probes counts chunk reads here, not window positions, so the probe cap bounds
                // I/O rather than CRC comparisons.
                probes++;
                RollingCrc32 roll = new RollingCrc32(tables, rollBuf, dir > 0 ? 0 : last);
                for (int k = 0; k < count; k++) {
                    if (roll.value() == want) return from + k;
                    if (k + 1 >= count) break;
                    if (dir > 0) {
                        roll.slideForward(rollBuf[k], rollBuf[k + len]);
                    } else {
                        // The window start moves from last - k to last - k - 1: the byte before it
                        // enters, and its current last byte leaves.
                        int start = last - k;
                        roll.slideBackward(rollBuf[start - 1], rollBuf[start + len - 1]);
                    }
                }
            }
            return 0L;
        }

        /** Cut candidates in {@code [lo, hi]}: blocks after {@code start} found earlier in the file. */
        long screenCuts(long start, long shift, long lo, long hi) throws IOException {
            long total = bi.total();
            long upTo;
            for (; lo <= hi; lo = upTo + 1L) {
                // A cut of d bytes at start leaves the first block at or after start + d as the
                // first whole survivor. That block serves every d up to its own distance from
                // start, so one backward screen per block covers that sub-range.
                long block = bi.firstAtOrAfter(start + lo);
                if (block >= total) return 0L;
                upTo = Math.min(hi, Math.max(lo, bi.startOf(block) - start));
                // Under a cut of d bytes, this block sits d bytes earlier in the file than the
                // current shift places it.
                long hit = screenBlock(block, bi.startOf(block) - shift, lo, upTo, -1);
                if (hit != 0L) return hit;
                if (upTo >= hi) return 0L;
            }
            return 0L;
        }

        /** Insert candidates in {@code [lo, hi]}: the block at {@code start} found later in the file. */
        long screenInserts(long start, long shift, long lo, long hi) throws IOException {
            long block = bi.firstAtOrAfter(start);
            if (block >= bi.total()) return 0L;
            // Under an insert of d bytes, the block at start sits d bytes later in the file than
            // the current shift places it.
            return screenBlock(block, bi.startOf(block) - shift, lo, hi, 1);
        }

        /**
         * Searches shift steps up to {@code reach} in 1 MiB windows, nearest candidate first, and
         * returns the first confirmed one (positive for a cut, negative for an insert) or 0.
         * {@code lead} confirms by {@link #verifies}, otherwise by {@link #tryStep}.
         */
        long searchRun(long start, long shift, long reach, boolean inserts, boolean lead) throws IOException {
            // Distance 0 is the current shift and doubles as the "nothing found" value, so the
            // search starts at 1.
            long lo = 1L;
            while (lo <= reach) {
                if (probes >= probeCap || outOfTime()) {
                    limited = true;
                    break;
                }
                reportStep(shift, lo);
                // Distances are screened in 1 MiB windows, so a cancel, the probe cap or the
                // deadline takes effect between windows.
                long hi = Math.min(reach, lo + 1048575L);
                long cut = screenCuts(start, shift, lo, hi);
                long ins = inserts ? screenInserts(start, shift, lo, hi) : 0L;
                while (cut != 0L || ins != 0L) {
                    // The nearer candidate is confirmed first, and a cut wins a tie. A rejected
                    // candidate is rescreened from the next distance within the same window.
                    if (cut != 0L && (ins == 0L || cut <= ins)) {
                        if (lead ? verifies(cut) : tryStep(start, shift, cut)) {
                            reportStep(shift, cut);
                            return cut;
                        }
                        cut = cut < hi ? screenCuts(start, shift, cut + 1L, hi) : 0L;
                    } else {
                        if (lead ? verifies(-ins) : tryStep(start, shift, -ins)) {
                            reportStep(shift, ins);
                            return -ins;
                        }
                        ins = ins < hi ? screenInserts(start, shift, ins + 1L, hi) : 0L;
                    }
                }
                lo += 1048576L;
            }
            return 0L;
        }

        /** The two blocks after the step match under {@code shift + step}. */
        boolean tryStep(long start, long shift, long step) throws IOException {
            long total = bi.total();
            // For a cut, the first block past the cut bytes is checked. For an insert, the block
            // at start itself is checked, now displaced by step.
            long block = bi.firstAtOrAfter(step > 0L ? start + step : start);
            if (block >= total) return false;
            for (int k = 0; k < 2; k++) {
                long b = block + k;
                if (b >= total) break;
                probes++;
                if (!ok(b, shift + step)) return false;
            }
            return true;
        }

        /** With {@code bothWays}, rechecks the run at checkpoints and cuts it at the first failing one. */
        long validateRun(long block, long last, long shift) throws IOException {
            if (bothWays && last > block) {
                // Checkpoints start at the next multiple of checkpointStep after block.
                for (long cp = (block / checkpointStep + 1L) * checkpointStep; cp <= last; cp += checkpointStep) {
                    if (!holds(cp, shift)) return lastGood(block, cp - 1L, shift);
                }
            }
            return last;
        }

        /** The first two blocks at or after the lead match under {@code shift}. */
        boolean verifies(long shift) throws IOException {
            long total = bi.total();
            long block = bi.firstAtOrAfter(Math.max(shift, 0L));
            if (block >= total) return false;
            for (int k = 0; k < 2; k++) {
                long b = block + k;
                if (b >= total) break;
                probes++;
                if (!ok(b, shift)) return false;
            }
            return true;
        }
    }

    private static final class BlockIndex {
        final RecoveryContainer container;
        final long[] first;   // first[s] = global block number where segment s starts; first[count] = total
        BlockIndex(RecoveryContainer container) {
            this.container = container;
            this.first = new long[container.segments.length + 1];
            long b = 0;
            for (int i = 0; i < container.segments.length; i++) { first[i] = b; b += container.segments[i].blockCount; }
            first[container.segments.length] = b;
        }
        long total() { return first[first.length - 1]; }
        int segmentIndex(long body) {
            int lo = 0, hi = container.segments.length - 1;
            // The upper-biased mid keeps lo moving. The result is the last segment whose first
            // block is at most body, so an empty segment sharing that start is passed over.
            while (lo < hi) { int mid = (lo + hi + 1) >>> 1; if (first[mid] <= body) lo = mid; else hi = mid - 1; }
            return lo;
        }
        long startOf(long block) {
            // Past the last block this returns the region end, so startOf(total) works as an end
            // bound.
            if (block >= total()) return container.protectedLength;
            int s = segmentIndex(block);
            RecoveryContainer.Segment seg = container.segments[s];
            return seg.regionOffset + (block - first[s]) * seg.blockBytes;
        }
        long firstAtOrAfter(long regionPos) {
            for (int s = 0; s < container.segments.length; s++) {
                RecoveryContainer.Segment seg = container.segments[s];
                // Segments are scanned in array order, so this relies on them ascending in region
                // position.
                if (regionPos >= seg.regionOffset + seg.messageBytes) continue;       // segment ends before pos
                long b = regionPos <= seg.regionOffset ? 0L
                        : (regionPos - seg.regionOffset + seg.blockBytes - 1) / seg.blockBytes; // ceil((pos-rOff)/blockBytes)
                if (b < seg.blockCount) return first[s] + b;
            }
            return total();
        }
    }

    /**
     * CRC32 of a sliding byte window, updated in O(1) per one-byte slide in either direction.
     * One {@link Tables} instance per window size.
     */
    static final class RollingCrc32 {
        private static final int[] T = new int[256];
        private static final int[] INV = new int[256];   // INV[T[i] >>> 24] = i — undoes one table step
        static {
            for (int i = 0; i < 256; i++) {
                int c = i;
                for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? (c >>> 1) ^ 0xEDB88320 : c >>> 1;
                T[i] = c;
            }
            for (int i = 0; i < 256; i++) INV[T[i] >>> 24] = i;
        }
        /** Window-size tables: {@code out[b]} is the contribution of byte {@code b} at the front of
         * a window of this size. */
        static final class Tables {
            final int[] out = new int[256];
            final int zinit;                       // register after a window of zeros from ~0
            final int window;
            Tables(int window) {
                this.window = window;
                for (int b = 0; b < 256; b++) {
                    // out[b] is byte b stepped from a zero register and then followed by window -
                    // 1 zero bytes. A table costs 256 × window steps, so a 4096-byte window takes
                    // about a million.
                    int c = step(0, b);
                    for (int k = 1; k < window; k++) c = step(c, 0);
                    out[b] = c;
                }
                int z = ~0;
                for (int k = 0; k < window; k++) z = step(z, 0);
                zinit = z;
            }
        }
        private final Tables t;
        private int raw;
        /** Initializes over {@code b[start .. start+window)}. */
        RollingCrc32(Tables t, byte[] b, int start) {
            this.t = t;
            int c = 0;
            for (int k = 0; k < t.window; k++) c = step(c, b[start + k]);
            this.raw = c;
        }
        /** Moves the window one byte down: {@code low} enters at the front, {@code high} leaves
         * at the end. */
        void slideBackward(byte low, byte high) {
            // The top byte of step(c, b) comes only from T[(c ^ b) & 0xFF], because c >>> 8 has a
            // zero top byte. The top bytes of T are all distinct, so INV recovers that index and
            // the step can be undone exactly.
            int id = INV[raw >>> 24];
            // This rebuilds c. Its high 24 bits are (raw ^ T[id]) << 8, and its low byte is id ^
            // high, where high is the byte that entered last. XOR with out[low] then adds low at
            // the front, which works only because the register started from 0.
            raw = ((high ^ id) & 0xFF) | ((raw ^ T[id]) << 8);
            raw ^= t.out[low & 0xFF];
        }
        /** Moves the window one byte up: {@code low} leaves the front, {@code high} enters at the
         * end. */
        void slideForward(byte low, byte high) { raw = step(raw ^ t.out[low & 0xFF], high); }
        /**
         * The register starts from 0 rather than ~0. CRC is linear, so the register started from
         * ~0 equals this one XOR the register of a zero-filled window started from ~0 (zinit). The
         * final complement then gives the standard CRC32 of the window.
         */
        int value() { return ~(raw ^ t.zinit); }
        private static int step(int c, int b) { return T[(c ^ b) & 0xFF] ^ (c >>> 8); }
    }
}
