package com.veltalix.encryption;

/**
 * A symmetric encrypter keyed when it is built. Failures are thrown unchecked.
 */
public interface Encrypter {

    byte[] encrypt(byte[] plaintext);

    /**
     * Decrypts and decodes the plaintext as UTF-8.
     */
    String decryptToString(byte[] ciphertext);
}
