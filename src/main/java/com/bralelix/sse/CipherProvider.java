package com.bralelix.sse;

import org.bouncycastle.crypto.StreamBlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/** BouncyCastle ciphers used by the ENC format. */
public abstract class CipherProvider {

    /**
     * AES in CTR (SIC) mode with the 16-byte IV as the initial counter, positioned at byte
     * {@code position} of the keystream.
     */
    @SuppressWarnings("deprecation")
    public static StreamBlockCipher getCTRCipher(boolean forEncryption, byte[] iv, byte[] key, long position) {
        SICBlockCipher cipher = new SICBlockCipher(new AESEngine());
        cipher.init(forEncryption, new ParametersWithIV(new KeyParameter(key), iv));
        if (position != 0) {
            cipher.seekTo(position);
        }
        return cipher;
    }
}
