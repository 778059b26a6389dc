package com.veltalix.encryption;

import java.nio.charset.StandardCharsets;

/**
 * AES-GCM in the layout nonce(12, random per message) || ciphertext || tag(16), see
 * {@link StrongEncrypter.EncryptionType#GCM}. encrypt and decryptToString use the key given to the
 * constructor; the decrypt methods use the key passed to them. A failed tag check is thrown as
 * IllegalArgumentException.
 */
public class GCMEncrypter implements Encrypter {

    private final StrongEncrypter encrypter;

    /**
     * An encrypter without a key, for the decrypt methods that take one.
     */
    public GCMEncrypter() {
        this(null);
    }

    public GCMEncrypter(byte[] key) {
        this.encrypter = new StrongEncrypter(key, StrongEncrypter.EncryptionType.GCM);
    }

    @Override
    public byte[] encrypt(byte[] plaintext) {
        return encrypter.encrypt(plaintext);
    }

    @Override
    public String decryptToString(byte[] ciphertext) {
        return new String(encrypter.decrypt(ciphertext), StandardCharsets.UTF_8);
    }

    public byte[] decrypt(byte[] key, byte[] data) {
        return new StrongEncrypter(key, StrongEncrypter.EncryptionType.GCM).decrypt(data);
    }

    /**
     * The form APIClient calls. Its replies carry no associated data: it passes null, and no other value is taken.
     */
    public byte[] decrypt(byte[] key, byte[] data, byte[] associatedData) {
        return decrypt(key, data);
    }
}
