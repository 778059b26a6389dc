package com.veltalix.encryption;

import java.nio.charset.StandardCharsets;

/**
 * AES-CBC with PKCS#7 padding laid out as IV(16) || ciphertext, the same format as
 * {@link StrongEncrypter.EncryptionType#STANDARD_ENCRYPTION_SETTINGS}. Strings are UTF-8. A bad key
 * length or bad padding is thrown as IllegalArgumentException.
 */
public class BCStrongEncrypter {

    private final byte[] key;

    public BCStrongEncrypter(byte[] key) {
        this.key = key;
    }

    public byte[] encrypt(byte[] data) {
        return new StrongEncrypter(key, StrongEncrypter.EncryptionType.STANDARD_ENCRYPTION_SETTINGS).encrypt(data);
    }

    public byte[] decrypt(byte[] data) {
        return EncryptionUtil.aesCbcDecrypt(data, key, true);
    }

    public byte[] encryptString(String text) {
        return encrypt(text.getBytes(StandardCharsets.UTF_8));
    }

    public String decryptToString(byte[] data) {
        return new String(decrypt(data), StandardCharsets.UTF_8);
    }
}
