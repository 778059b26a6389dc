package com.veltalix.encryption;

/**
 * Encrypts the doubled data key of {@link EncryptionParams} under a master key derived from a
 * password: master key = PBKDF2(password, salt, iterations, 256), then IV(16) || AES-CBC without
 * padding. {@link #decryptData} is {@link EncryptionUtil#decryptEncryptionParams} for these values.
 */
public class BCPasswordBasedEncrypter {

    private final char[] password;
    private final byte[] salt;
    private final int iterations;

    public BCPasswordBasedEncrypter(char[] password, byte[] salt, int iterations) {
        this.password = password;
        this.salt = salt;
        this.iterations = iterations;
    }

    /**
     * @param data the plaintext, a multiple of 16 bytes (the 64-byte doubled data key)
     * @return IV(16) || ciphertext
     */
    public byte[] encryptData(byte[] data) {
        byte[] masterKey = EncryptionUtil.deriveKey(new String(password), salt, iterations);
        return new StrongEncrypter(masterKey, StrongEncrypter.EncryptionType.STANDARD_NO_PADDING).encrypt(data);
    }

    /**
     * @param encryptedDataKey the 80 bytes made by {@link #encryptData} from a doubled data key
     * @return the 32-byte data key
     * @throws IllegalArgumentException if the halves of the decrypted key differ (wrong password or
     * damaged data)
     */
    public byte[] decryptData(byte[] encryptedDataKey) {
        EncryptionParams params = new EncryptionParams(iterations, salt, encryptedDataKey);
        return EncryptionUtil.decryptEncryptionParams(new String(password), params.getEncoded());
    }
}
