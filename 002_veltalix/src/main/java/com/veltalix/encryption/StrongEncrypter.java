package com.veltalix.encryption;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a random IV or nonce in front of the ciphertext. The key length picks AES-128/192/256;
 * the callers use 32-byte keys.
 * <ul>
 * <li>STANDARD_ENCRYPTION_SETTINGS: IV(16) || AES-CBC with PKCS#7 padding</li>
 * <li>STANDARD_NO_PADDING: IV(16) || AES-CBC without padding (input a multiple of 16 bytes)</li>
 * <li>GCM: nonce(12) || AES-GCM ciphertext || tag(16)</li>
 * </ul>
 * Failures are thrown unchecked: IllegalArgumentException for a bad key, bad data or a failed
 * GCM tag check.
 */
public class StrongEncrypter {

    public enum EncryptionType {
        STANDARD_ENCRYPTION_SETTINGS("AES/CBC/PKCS5Padding", 16),
        STANDARD_NO_PADDING("AES/CBC/NoPadding", 16),
        GCM("AES/GCM/NoPadding", 12);

        private final String transformation;
        private final int ivLength;

        EncryptionType(String transformation, int ivLength) {
            this.transformation = transformation;
            this.ivLength = ivLength;
        }
    }

    private static final int GCM_TAG_BITS = 128;

    private final byte[] key;
    private final EncryptionType type;

    /**
     * The key is checked only when used, so a null key fails at the first encrypt or decrypt.
     */
    public StrongEncrypter(byte[] key, EncryptionType type) {
        this.key = key;
        this.type = type;
    }

    public byte[] encrypt(byte[] data) {
        byte[] iv = EncryptionUtil.getRandomByteArray(type.ivLength);
        byte[] ciphertext = run(Cipher.ENCRYPT_MODE, iv, data, 0, data.length);
        byte[] result = new byte[iv.length + ciphertext.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(ciphertext, 0, result, iv.length, ciphertext.length);
        return result;
    }

    /**
     * Decrypts IV || ciphertext.
     */
    public byte[] decrypt(byte[] data) {
        if (data.length < type.ivLength) {
            throw new IllegalArgumentException("Encrypted data is shorter than its IV: " + data.length + " bytes");
        }
        byte[] iv = new byte[type.ivLength];
        System.arraycopy(data, 0, iv, 0, iv.length);
        return run(Cipher.DECRYPT_MODE, iv, data, iv.length, data.length - iv.length);
    }

    private byte[] run(int mode, byte[] iv, byte[] data, int offset, int length) {
        try {
            Cipher cipher = Cipher.getInstance(type.transformation);
            AlgorithmParameterSpec spec = type == EncryptionType.GCM
                    ? new GCMParameterSpec(GCM_TAG_BITS, iv)
                    : new IvParameterSpec(iv);
            cipher.init(mode, new SecretKeySpec(key, "AES"), spec);
            return cipher.doFinal(data, offset, length);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(type + " " + (mode == Cipher.ENCRYPT_MODE ? "encryption" : "decryption")
                    + " failed: " + e.getMessage(), e);
        }
    }
}
