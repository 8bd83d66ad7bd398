package com.bralelix.sse;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.StreamBlockCipher;

/**
 * AES-CTR keystream XOR using the JDK's {@code AES/ECB/NoPadding} cipher.
 *
 * <p>AES-CTR is {@code keystream = AES_enc(key, counter++)} XOR-ed with the data. The counter
 * blocks are encrypted in one batched ECB call and then XOR-ed into the data.
 *
 * <p><b>Correctness is self-tested once</b> against the BouncyCastle CTR cipher from
 * {@link CipherProvider}: the fast path must produce byte-identical output for a length that
 * ends mid-block and for a counter carry across the low 64 bits. If that fails, the fast path
 * is reported unavailable.
 */
public abstract class JdkAesCtr {

    /** null = auto (self-test + measured speedup); TRUE = self-test only; FALSE = disabled. */
    private static volatile Boolean override = null;

    /** While set and not yet initialized, detection never runs and the fast path is unavailable. */
    private static volatile boolean detectionSuppressed = false;

    private static volatile boolean initialized = false;
    private static volatile boolean selfTestPassed = false;
    private static volatile boolean hwAccelerated = false;
    // Measured MB/s of the JDK ECB-batch path vs the BC path. Write-only (no decision reads them).
    private static volatile double measuredJdkMBps = 0.0;
    private static volatile double measuredBcMBps = 0.0;

    /**
     * True if the self-test passed and either the override is TRUE or the JDK path measured at
     * least 2.5x the BC throughput.
     */
    public static boolean isAvailable() {
        // Read once so a concurrent change to the override cannot mix two modes within one call.
        Boolean o = override;
        if (Boolean.FALSE.equals(o)) {
            return false;
        }
        // Suppression only matters before the first initialization; after that the cached results
        // are always used.
        if (detectionSuppressed && !initialized) {
            return false; // never initialize (no self-test, no benchmark)
        }
        // Unlocked fast check; ensureInit re-checks under the class lock.
        if (!initialized) {
            ensureInit();
        }
        if (Boolean.TRUE.equals(o)) {
            return selfTestPassed; // override: correctness only, skip speedup gate
        }
        return selfTestPassed && hwAccelerated;
    }

    /**
     * CTR keystream XOR in place (encrypt == decrypt).
     *
     * @param iv CTR IV (the first 16 bytes are used as the initial counter)
     * @param key AES key
     * @param data bytes XOR-ed in place with the keystream
     * @throws IllegalStateException on any internal failure
     */
    public static void ctrXorInPlace(byte[] iv, byte[] key, byte[] data) {
        try {
            ctrXor(iv, key, data);
        } catch (Exception e) {
            // Should be unreachable after the self-test passed.
            throw new IllegalStateException("JDK AES-CTR fast path failed", e);
        }
    }

    private static void ctrXor(byte[] iv, byte[] key, byte[] data)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, ShortBufferException {
        // Returns before any cipher lookup, so empty data never fails, even with an unusable key.
        final int len = data.length;
        if (len == 0) {
            return;
        }
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // The counter is a private 16-byte copy: a shorter IV is zero-padded, a longer one
        // truncated, and the caller's IV is never modified.
        byte[] ctr = Arrays.copyOf(iv, 16);
        final int MAX_BLOCKS = 8192; // at most 128 KiB of counter blocks per batch
        // Example: 4117 bytes -> 258 blocks in one batch; 4 MiB -> 262144 blocks, capped at 8192,
        // so 32 batches.
        int cap = Math.min(MAX_BLOCKS, (len + 15) / 16);
        byte[] ctrCopy = new byte[cap * 16];
        byte[] enc = new byte[cap * 16];
        int pos = 0;
        while (pos < len) {
            // Only the final chunk can end mid-block; its spare keystream bytes are discarded.
            int chunk = Math.min(cap * 16, len - pos);
            int blocks = (chunk + 15) / 16;
            int need = blocks * 16;
            int src = 0;
            // Counter blocks continue across batches because ctr is advanced once per block,
            // including a final partial block.
            for (int i = 0; i < blocks; i++) {
                System.arraycopy(ctr, 0, ctrCopy, src, 16);
                incrementBE(ctr);
                src += 16;
            }
            // NoPadding on whole blocks must return exactly need bytes; anything else would
            // misalign the XOR.
            int written = ecb.update(ctrCopy, 0, need, enc, 0);
            if (written != need) {
                throw new IllegalStateException("ECB produced " + written + "/" + need);
            }
            for (int i = 0; i < chunk; i++) {
                data[pos + i] ^= enc[i];
            }
            pos += chunk;
        }
    }

    /**
     * Full 128-bit big-endian increment with carry, e.g. ..00 FF FF -> ..01 00 00; all ones wraps
     * to zero.
     */
    private static void incrementBE(byte[] ctr) {
        for (int i = ctr.length - 1; i >= 0; i--) {
            if (++ctr[i] != 0) {
                break;
            }
        }
    }

    /**
     * Synchronized with a re-check, so the self-test and benchmark run at most once.
     */
    private static synchronized void ensureInit() {
        if (initialized) {
            return;
        }
        boolean ok = false;
        try {
            ok = runSelfTest();
            // The benchmark runs only after a passed self-test, so hwAccelerated stays false
            // otherwise.
            if (ok) {
                double[] bench = benchmarkJdkVsBc();
                double jdkMBps = bench[0];
                double bcMBps = bench[1];
                measuredJdkMBps = jdkMBps;
                measuredBcMBps = bcMBps;
                // Auto mode needs the JDK path to be at least 2.5x faster than BC.
                hwAccelerated = bcMBps > 0.0 && jdkMBps >= bcMBps * 2.5;
            }
        } catch (Throwable t) {
            // Any throwable counts as failure; initialized is still set below, so there is no
            // retry.
            ok = false;
        }
        selfTestPassed = ok;
        // Written last: a thread that sees this volatile as true also sees the flags written
        // above.
        initialized = true;
    }

    private static double[] benchmarkJdkVsBc() {
        try {
            // Both arms process the same 4 MiB buffer in place, so its contents change between
            // passes but the amount of work stays the same.
            int n = 4 << 20; // 4 MiB
            byte[] iv = new byte[16];
            byte[] key = new byte[32];
            byte[] buf = new byte[n];
            double jdkMBps = measurePath(true, iv, key, buf, n);
            double bcMBps = measurePath(false, iv, key, buf, n);
            return new double[] {jdkMBps, bcMBps};
        } catch (Throwable t) {
            // A failed benchmark only disables the speedup gate
            return new double[] {0.0, 0.0};
        }
    }

    private static double measurePath(boolean fastPath, byte[] iv, byte[] key, byte[] buf, int n)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
                   ShortBufferException {
        // Same loop for both arms: 80 ms warm-up, then the best of 6 two-pass measurements.
        long settleUntil = System.nanoTime() + 80_000_000L;
        while (System.nanoTime() < settleUntil) {
            onePass(fastPath, iv, key, buf);
        }
        double best = 0.0;
        for (int run = 0; run < 6; run++) {
            long t = System.nanoTime();
            for (int pass = 0; pass < 2; pass++) {
                onePass(fastPath, iv, key, buf);
            }
            // Each run covers 2 * n = 8 MiB; e.g. 0.1 s gives 80 MB/s.
            double mbps = (n * 2.0) / (1024.0 * 1024.0) / ((System.nanoTime() - t) / 1e9);
            if (mbps > best) {
                best = mbps;
            }
        }
        return best;
    }

    private static void onePass(boolean fastPath, byte[] iv, byte[] key, byte[] buf)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
                   ShortBufferException {
        if (fastPath) {
            ctrXor(iv, key, buf);
        } else {
            // A fresh BC cipher per pass matches the fresh Cipher in ctrXor, so both arms include
            // setup cost.
            CipherProvider.getCTRCipher(true, iv, key, 0).processBytes(buf, 0, buf.length, buf, 0);
        }
    }

    private static boolean runSelfTest()
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, ShortBufferException {
        byte[] key = pattern(32, 7);
        // Vector 1: length 4117 (4117 % 16 = 5) exercises partial-block handling.
        if (!selfTestVector(pattern(16, 1), key, 4117)) {
            return false;
        }
        // Vector 2: low 64 bits of the counter all ones -> carry into the upper half.
        byte[] ivCarry = pattern(16, 0);
        // Bytes 8..15 become 0xFF, so the first increment carries into byte 7; 640 bytes = 40
        // blocks.
        for (int i = 8; i < 16; i++) {
            ivCarry[i] = (byte) 0xFF;
        }
        return selfTestVector(ivCarry, key, 640);
    }

    private static boolean selfTestVector(byte[] iv, byte[] key, int len)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, ShortBufferException {
        byte[] data = pattern(len, 5);
        // ctrXor works in place, so it gets a copy; the BC path writes to a new array and leaves
        // data unchanged.
        byte[] a = data.clone();
        ctrXor(iv, key, a);
        byte[] b = bcKeystreamXor(iv, key, data);
        return Arrays.equals(a, b);
    }

    private static byte[] bcKeystreamXor(byte[] iv, byte[] key, byte[] data) {
        StreamBlockCipher bc = CipherProvider.getCTRCipher(true, iv, key, 0);
        byte[] out = new byte[data.length];
        bc.processBytes(data, 0, data.length, out, 0);
        return out;
    }

    private static byte[] pattern(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            // Truncated to a byte, e.g. pattern(16, 0)[1] = 131 -> 0x83.
            b[i] = (byte) ((i * 131) + seed);
        }
        return b;
    }

}
