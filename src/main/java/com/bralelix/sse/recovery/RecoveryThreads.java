package com.bralelix.sse.recovery;

import com.bralelix.sse.recovery.wirehair.Wirehair;

/**
 * Picks the worker thread count for the recovery layer.
 * <p>
 * Repair and verification process whole segments independently, so work divides by segment.
 * Repair concurrency is bounded by a memory budget computed from the memory free when the
 * work starts ({@link #repairBytesPerThread}); the CPU count is only an upper bound.
 */
public abstract class RecoveryThreads {

    /** Leave one core for whoever else is on the machine, and never use more than six. */
    public static int cpuCap() {
        // With 8 cores this gives min(6, 7) = 6 threads; with 1 or 2 cores the floor keeps it at
        // 1.
        return Math.max(1, Math.min(6, Runtime.getRuntime().availableProcessors() - 1));
    }

    /**
     * Repair concurrency for carrier data of the given size, limited by the memory budget.
     */
    public static int forRepair(long dataBytes) {
        // Without parallel-capable decoding the memory budget is never consulted.
        if (!Wirehair.parallelCapable()) {
            return 1;
        }
        return fromBudget(repairBytesPerThread(dataBytes));
    }

    /** Verification concurrency; only bounded by the CPU count. */
    public static int forVerification() {
        return Wirehair.parallelCapable() ? cpuCap() : 1;
    }

    private static int fromBudget(long bytesPerThread) {
        long budget = memoryBudget();
        if (budget <= 0 || bytesPerThread <= 0) {
            return 1;
        }
        // Example: an 8 GiB budget and 512 MiB of data cost about 2150 MiB per thread, which
        // allows 3 threads.
        long byMemory = budget / bytesPerThread;
        // A segment larger than the whole budget gives byMemory 0, but repair still runs on 1
        // thread. The result never exceeds cpuCap(), so the int cast cannot overflow.
        return (int) Math.max(1, Math.min(cpuCap(), byMemory));
    }

    /**
     * RAM a recovery pass may use: never more than half of physical RAM, and otherwise
     * 80% of the currently free memory, but at least a quarter of physical RAM.
     */
    public static long memoryBudget() {
        long[] mem = physicalMemory();
        if (mem == null) {
            return 0; // unknown memory -> callers fall back to a single thread
        }
        long total = mem[0];
        long free = mem[1];
        // Example with 16 GiB total: 2 GiB free gives max(1.6, 4) = 4 GiB; 12 GiB free gives
        // min(8, 9.6) = 8 GiB.
        return Math.min(total / 2, Math.max((long) (free * 0.8), total / 4));
    }

    /**
     * Estimated peak RAM per thread for a segment's carrier data: 4.2 times the data size.
     */
    public static long repairBytesPerThread(long dataBytes) {
        // Example: 100 MiB of carrier data is budgeted at 420 MiB per thread.
        return (long) (dataBytes * 4.2);
    }

    /** {total, free} physical memory via the Sun management bean, or null if unavailable. */
    public static long[] physicalMemory() {
        try {
            // The lookup goes through reflection, so a runtime without these classes ends in the
            // catch below instead of failing to load this class.
            Object os = Class.forName("java.lang.management.ManagementFactory")
                    .getMethod("getOperatingSystemMXBean").invoke(null);
            Class<?> sun = Class.forName("com.sun.management.OperatingSystemMXBean");
            if (!sun.isInstance(os)) {
                return null;
            }
            long total = callLong(sun, os, "getTotalMemorySize", "getTotalPhysicalMemorySize");
            long free = callLong(sun, os, "getFreeMemorySize", "getFreePhysicalMemorySize");
            // A total of zero or less means the answer is unknown. A negative free value is
            // clamped to 0.
            return total > 0 ? new long[]{total, Math.max(0, free)} : null;
        } catch (Throwable ignore) {
            return null; // no management bean (or a stripped runtime) -> caller falls back
        }
    }

    private static long callLong(Class<?> cls, Object os, String... names) {
        for (String n : names) {
            try {
                // The first name that returns a Number wins. If none does, the result is -1.
                Object v = cls.getMethod(n).invoke(os);
                if (v instanceof Number) {
                    return ((Number) v).longValue();
                }
            } catch (Throwable ignore) {
                // try the next name (method names differ across JVM versions)
            }
        }
        return -1;
    }
}
