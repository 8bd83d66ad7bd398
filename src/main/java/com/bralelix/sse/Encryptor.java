package com.bralelix.sse;

import com.bralelix.sse.recovery.BlockCrcCheckInputStream;
import com.bralelix.sse.recovery.RecoveryContainer;
import com.bralelix.sse.recovery.RecoveryEmbedded;
import com.bralelix.sse.recovery.RecoveryVerifier;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opens ENC files.
 *
 * <pre>
 * Layout (integers big-endian):
 *   0   magic "SSEFE"
 *   5   version (1)
 *   6   flags: bit 0 = the entry stream is zstd-compressed
 *   7   PBKDF2-HMAC-SHA256 iterations (4 bytes)
 *   11  salt (16 bytes)
 *   27  AES-CTR initial counter (16 bytes)
 *   43  password check: HMAC-SHA256(MAC key, bytes [0, 43))
 *   75  AES-256-CTR of the entry stream
 *   ... HMAC-SHA256(MAC key, every byte before it), the last 32 bytes of the body
 * The password and the salt give 64 bytes by PBKDF2: the AES key, then the MAC key.
 * Entry stream: per entry a u16 name length, the name (UTF-8, a '/'-separated relative path,
 * a trailing '/' for a folder), a u64 size and the data; a name length of 0 ends it.
 * A recovery container (RecoveryContainer, embedded flag set) over the body may follow it,
 * then {@code recoverySkip} more bytes; it is split off from the body whether or not the
 * recovery switches are on.
 * </pre>
 */
public final class Encryptor {

    /** {@link #unzipAndDecryptFile} results besides 0. */
    public static final long INTEGRITY_FAILED = 1;
    public static final long UNSAFE_PATH = 2;

    private static final byte[] MAGIC = "SSEFE".getBytes(StandardCharsets.US_ASCII);
    private static final int HEADER = 75;
    private static final int CHECKED = 43;
    private static final int MAC_BYTES = 32;
    private static final int CHUNK = 1 << 20;

    private static volatile Locale locale = Locale.ROOT;

    private final char[] password;
    private final int recoverySkip;
    private final int recoveryThreads;
    private final boolean checkIntegrity;
    private boolean recoveryDetection;
    private boolean recoveryAutoRepair;
    private byte[] aesKey = new byte[0];
    private byte[] macKey = new byte[0];

    public Encryptor(char[] password, int recoverySkip, int recoveryThreads, boolean checkIntegrity) {
        this.password = password;
        this.recoverySkip = recoverySkip;
        this.recoveryThreads = recoveryThreads;
        this.checkIntegrity = checkIntegrity;
    }

    /** Locale of the numbers in log lines. */
    public static void setLocale(Locale value) {
        locale = value;
    }

    /** With detection on, each block of the body is checked against the embedded recovery container as read. */
    public void setRecoveryDetection(boolean on) {
        recoveryDetection = on;
    }

    /** With auto-repair on, a damaged file is repaired into a copy and the copy is opened. */
    public void setRecoveryAutoRepair(boolean on) {
        recoveryAutoRepair = on;
    }

    public void wipeMasterKeys() {
        Arrays.fill(aesKey, (byte) 0);
        Arrays.fill(macKey, (byte) 0);
    }

    /**
     * Writes the files of {@code input} into the folder {@code output}, adding each to
     * {@code written}. Returns 0, {@link #INTEGRITY_FAILED} or {@link #UNSAFE_PATH}; a wrong
     * password throws {@link InvalidParameterException} before any progress.
     */
    public long unzipAndDecryptFile(File input, MessageHandler mh, File output, List<File> written)
            throws IOException, InterruptedException, NoSuchAlgorithmException {
        RecoveryContainer container = RecoveryEmbedded.read(input, recoverySkip);
        File repaired = container != null && recoveryAutoRepair ? repair(input, container, mh) : null;
        File source = repaired != null ? repaired : input;
        long body = source.length() - (container == null ? 0 : recoverySkip + container.containerLength);
        try (InputStream file = new BufferedInputStream(new FileInputStream(source))) {
            InputStream in = container != null && recoveryDetection
                    ? new BlockCrcCheckInputStream(file, container) : file;
            try {
                return decrypt(new DataInputStream(in), body, mh, output, written);
            } catch (InvalidParameterException e) {
                if (in != file) {
                    // The header lies in the first block: its CRC is checked before a password verdict.
                    RecoveryContainer.Segment first = container.segments[0];
                    in.skip(Math.max(0, first.regionOffset + first.sourceBlockBytes(0) - HEADER));
                }
                throw e;
            }
        } finally {
            if (repaired != null) {
                repaired.delete();
            }
        }
    }

    private File repair(File input, RecoveryContainer container, MessageHandler mh) throws IOException {
        RecoveryVerifier.Progress progress = new RecoveryVerifier.Progress() {
            @Override
            public boolean shouldStop() {
                return mh.cancelled();
            }

            @Override
            public boolean onBlock(long done, long total, RecoveryVerifier.Status status) {
                return true;
            }
        };
        RecoveryVerifier.Report report = RecoveryEmbedded.verify(input, container, recoverySkip, progress, recoveryThreads);
        if (report.isIntact()) {
            return null;
        }
        mh.log(String.format(locale, "repairing %d damaged blocks", report.damagedBlocks));
        File copy = File.createTempFile("enc-repair", ".tmp", input.getAbsoluteFile().getParentFile());
        try {
            RecoveryEmbedded.repairToCopy(input, copy, container, report, recoverySkip, progress, recoveryThreads);
            return copy;
        } catch (IOException | RuntimeException e) {
            copy.delete();
            throw e;
        }
    }

    private long decrypt(DataInputStream in, long body, MessageHandler mh, File output, List<File> written)
            throws IOException, InterruptedException, NoSuchAlgorithmException {
        byte[] header = new byte[HEADER];
        if (body < HEADER + MAC_BYTES) {
            throw new IOException("not an ENC file");
        }
        in.readFully(header);
        if (!Arrays.equals(Arrays.copyOf(header, MAGIC.length), MAGIC)) {
            throw new IOException("not an ENC file");
        }
        if (header[5] != 1) {
            throw new IOException("unsupported ENC version " + header[5]);
        }
        int iterations = ((header[7] & 0xFF) << 24) | ((header[8] & 0xFF) << 16) | ((header[9] & 0xFF) << 8) | (header[10] & 0xFF);
        if (iterations <= 0 || iterations > 10_000_000) {
            throw new IOException("ENC header damaged");
        }
        deriveKeys(Arrays.copyOfRange(header, 11, 27), iterations);
        Mac mac = hmac();
        mac.update(header, 0, CHECKED);
        if (!MessageDigest.isEqual(mac.doFinal(), Arrays.copyOfRange(header, CHECKED, HEADER))) {
            throw new InvalidParameterException("wrong password");
        }
        mac.update(header);
        CtrStream plain = new CtrStream(in, body - HEADER - MAC_BYTES, Arrays.copyOfRange(header, 27, 43), mac, mh);
        InputStream entries = (header[6] & 1) != 0 ? zstd(plain) : plain;
        long result = readEntries(new DataInputStream(entries), output, written, mh);
        if (result != 0) {
            return result;
        }
        while (plain.skip(CHUNK) > 0) {
            // the MAC covers every byte, read or not
        }
        byte[] stored = new byte[MAC_BYTES];
        in.readFully(stored);
        if (checkIntegrity && !MessageDigest.isEqual(mac.doFinal(), stored)) {
            return INTEGRITY_FAILED;
        }
        mh.log(String.format(locale, "%d entries written", written.size()));
        return 0;
    }

    private void deriveKeys(byte[] salt, int iterations) throws NoSuchAlgorithmException, IOException {
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, 512);
        try {
            byte[] keys = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            wipeMasterKeys();
            aesKey = Arrays.copyOfRange(keys, 0, 32);
            macKey = Arrays.copyOfRange(keys, 32, 64);
            Arrays.fill(keys, (byte) 0);
        } catch (java.security.spec.InvalidKeySpecException e) {
            throw new IOException(e);
        } finally {
            spec.clearPassword();
        }
    }

    private Mac hmac() throws NoSuchAlgorithmException, IOException {
        Mac mac = Mac.getInstance("HmacSHA256");
        try {
            mac.init(new SecretKeySpec(macKey, "HmacSHA256"));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        return mac;
    }

    private static long readEntries(DataInputStream in, File output, List<File> written, MessageHandler mh)
            throws IOException, InterruptedException {
        String root = output.getCanonicalPath() + File.separator;
        byte[] buf = new byte[64 * 1024];
        for (int nameLength; (nameLength = in.readUnsignedShort()) != 0; ) {
            if (mh.cancelled()) {
                throw new InterruptedException("cancelled");
            }
            byte[] name = new byte[nameLength];
            in.readFully(name);
            String path = new String(name, StandardCharsets.UTF_8);
            long size = in.readLong();
            File target = new File(output, path);
            if (path.startsWith("/") || path.contains("\\") || Arrays.asList(path.split("/")).contains("..")
                    || !target.getCanonicalPath().startsWith(root)) {
                return UNSAFE_PATH;
            }
            mh.log(path);
            if (path.endsWith("/")) {
                target.mkdirs();
                continue;
            }
            target.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(target)) {
                for (long left = size; left > 0; ) {
                    int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                    if (n < 0) {
                        throw new IOException("ENC payload is truncated");
                    }
                    out.write(buf, 0, n);
                    left -= n;
                }
            }
            written.add(target);
        }
        return 0;
    }

    /** A stream that reads into arrays; single bytes go through the array read. */
    private abstract static class ArrayInputStream extends InputStream {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }
    }

    /** zstd frames through the native library where it loads, else through airlift. */
    private static InputStream zstd(InputStream in) throws IOException {
        if (NativeZstd.isNativeCodeAvailable()) {
            return new NativeZstdStream(in);
        }
        ZstdFallback.StreamDecoder decoder = ZstdFallback.newStreamDecoder(in);
        if (decoder == null) {
            throw new IOException("no zstd decoder available");
        }
        return new ArrayInputStream() {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                try {
                    return decoder.read(b, off, len);
                } catch (RuntimeException e) {
                    throw new IOException("zstd data damaged: " + e.getMessage(), e);
                }
            }
        };
    }

    private static final class NativeZstdStream extends ArrayInputStream {
        private final InputStream in;
        private final NativeZstd.StreamDecompressor decompressor = new NativeZstd.StreamDecompressor();
        private final byte[] input = new byte[CHUNK];
        private int inputOffset;
        private int inputLimit;
        private byte[] output = new byte[0];
        private int outputOffset;

        NativeZstdStream(InputStream in) {
            this.in = in;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            while (outputOffset == output.length) {
                if (inputOffset == inputLimit) {
                    inputOffset = 0;
                    inputLimit = Math.max(0, in.read(input));
                    if (inputLimit == 0) {
                        decompressor.close();
                        return -1;
                    }
                }
                try {
                    output = decompressor.update(input, inputOffset, inputLimit - inputOffset);
                } catch (IllegalStateException e) {
                    throw new IOException(e.getMessage(), e);
                }
                outputOffset = 0;
                inputOffset += decompressor.lastConsumed();
            }
            int n = Math.min(len, output.length - outputOffset);
            System.arraycopy(output, outputOffset, b, off, n);
            outputOffset += n;
            return n;
        }
    }

    /** Deciphers the next {@code length} bytes of the body, feeding them to the MAC first. */
    private final class CtrStream extends ArrayInputStream {
        private final DataInputStream in;
        private final byte[] iv;
        private final Mac mac;
        private final MessageHandler mh;
        private final boolean fast = JdkAesCtr.isAvailable();
        private long remaining;
        private long position;
        private byte[] chunk = new byte[0];
        private int offset;

        CtrStream(DataInputStream in, long length, byte[] iv, Mac mac, MessageHandler mh) {
            this.in = in;
            this.remaining = length;
            this.iv = iv;
            this.mac = mac;
            this.mh = mh;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (offset == chunk.length && !refill()) {
                return -1;
            }
            int n = Math.min(len, chunk.length - offset);
            System.arraycopy(chunk, offset, b, off, n);
            offset += n;
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            if (offset == chunk.length && !refill()) {
                return 0;
            }
            int skipped = (int) Math.min(n, chunk.length - offset);
            offset += skipped;
            return skipped;
        }

        private boolean refill() throws IOException {
            if (mh.cancelled()) {
                throw new InterruptedIOException("cancelled");
            }
            if (remaining <= 0) {
                return false;
            }
            int n = (int) Math.min(CHUNK, remaining);
            if (chunk.length != n) {
                chunk = new byte[n];
            }
            in.readFully(chunk);
            mac.update(chunk);
            if (fast) {
                JdkAesCtr.ctrXorInPlace(counterAt(position), aesKey, chunk);
            } else {
                CipherProvider.getCTRCipher(false, iv, aesKey, position).processBytes(chunk, 0, n, chunk, 0);
            }
            position += n;
            remaining -= n;
            offset = 0;
            mh.progress(HEADER + position);
            return true;
        }

        /** The counter block at a keystream position that is a multiple of 16. */
        private byte[] counterAt(long pos) {
            byte[] counter = iv.clone();
            long carry = pos >>> 4;
            for (int i = counter.length - 1; i >= 0 && carry != 0; i--) {
                long sum = (counter[i] & 0xFF) + (carry & 0xFF);
                counter[i] = (byte) sum;
                carry = (carry >>> 8) + (sum >>> 8);
            }
            return counter;
        }
    }
}
