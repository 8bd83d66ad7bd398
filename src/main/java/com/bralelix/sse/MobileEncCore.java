/*
 * Decrypts one ENC file into the output location with recovery auto-repair and detection switched
 * off, turns any non-zero result code into an IOException, and wipes the master keys on every exit
 * path.
 */
package com.bralelix.sse;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.DataFormatException;

/** Decrypts an ENC file into the output location, failing on any non-zero result code. */
public final class MobileEncCore {

    public static void decrypt(File input, File output, char[] password, MessageHandler.Callback cb)
            throws IOException, InterruptedException, NoSuchAlgorithmException, DataFormatException {
        Encryptor.setLocale(Locale.ENGLISH);
        Encryptor enc = new Encryptor(password, 0, 3, true);
        try {
            enc.setRecoveryAutoRepair(false);
            enc.setRecoveryDetection(false);
            MessageHandler mh = new MessageHandler(cb);
            mh.setInputFileSize(input.length());
            long code = enc.unzipAndDecryptFile(input, mh, output, new ArrayList<>());
            if (code != 0) {
                throw new IOException("ENC integrity or unsafe-path validation failed: " + code);
            }
        } finally {
            // Runs even when decryption or the result-code check throws, so the keys are wiped on
            // failure as well as on success.
            enc.wipeMasterKeys();
        }
    }
}
