package com.veltalix.encryption;

/**
 * Random keys and salts, and new {@link EncryptionParams} for a password.
 */
public class BCEncryptionUtil {

    private static final int KEY_LENGTH = 32;

    /**
     * @return a random 32-byte AES-256 key
     */
    public static byte[] generateKey() {
        return EncryptionUtil.getRandomByteArray(KEY_LENGTH);
    }

    /**
     * @return a random salt of {@link EncryptionParams#SALT_LENGTH} (16) bytes
     */
    public static byte[] generateSalt() {
        return EncryptionUtil.getRandomByteArray(EncryptionParams.SALT_LENGTH);
    }

    /**
     * Makes a random data key and returns it encrypted by pbe, stored twice (80 bytes), as the
     * inverse of {@link EncryptionUtil#decryptEncryptionParams}. password is already held by pbe.
     */
    public static EncryptionParams generateParams(char[] password, byte[] salt, BCPasswordBasedEncrypter pbe, int iterations) {
        byte[] dataKey = generateKey();
        byte[] doubledDataKey = new byte[KEY_LENGTH * 2];
        System.arraycopy(dataKey, 0, doubledDataKey, 0, KEY_LENGTH);
        System.arraycopy(dataKey, 0, doubledDataKey, KEY_LENGTH, KEY_LENGTH);
        return new EncryptionParams(iterations, salt, pbe.encryptData(doubledDataKey));
    }
}
