package com.veltalix.encryption;

import java.util.Base64;

/**
 * A class representing encryption parameters.
 */
public class EncryptionParams {

    /**
     * The current version of the encryption parameters format. This
     * implementation supports only this format.
     */
    protected static final int CURRENT_VERSION = 1;

    /**
     * Fixed layout: byte 0 is the version, bytes 1-3 the iteration count, bytes 4-19 the salt, and
     * bytes 20 onward the encrypted data key. With the required 80-byte key the whole encoding is
     * 100 bytes.
     */
    private static final int VERSION_OFFSET = 0;
    private static final int VERSION_LENGTH = 1;

    private static final int ITERATION_COUNT_OFFSET = VERSION_OFFSET + VERSION_LENGTH;
    private static final int ITERATION_COUNT_LENGTH = 3;

    private static final int SALT_OFFSET = ITERATION_COUNT_OFFSET + ITERATION_COUNT_LENGTH;
    protected static final int SALT_LENGTH = 16;
    private static final int DATA_KEY_OFFSET = SALT_OFFSET + SALT_LENGTH;

    protected int version;
    protected int iterations;
    protected byte[] salt;
    protected byte[] encryptedDataKey;

    /**
     * Returns the version of the encryption parameters format recognized by
     * this version of the library.
     * @return The current version
     */
    public int getCurrentVersion() {
        return CURRENT_VERSION;
    }

    /**
     * Decodes and validates the passed byte array in the format returned by {@link #getEncoded}.
     * Saves these decoded values and returns them through the accessors.
     *
     * @param encodedBytes the encoded encryption parameters
     * @throws java.lang.IllegalArgumentException if the passed array is null or short, or the
     * detected version is not supported
     */
    public EncryptionParams(byte[] encodedBytes) throws IllegalArgumentException {
        if (encodedBytes == null) {
            throw new IllegalArgumentException("input must not be null");
        }

        // parse the array into fields
        try {
            // Masked to 0..255 so a high byte such as 0x81 reads as 129 rather than as a negative
            // number; verify then rejects anything but 1.
            this.version = encodedBytes[VERSION_OFFSET] & 0xff;
            this.iterations = decodeIterations(encodedBytes);
            this.salt = subArray(encodedBytes, SALT_OFFSET, SALT_LENGTH);
            // Everything after the salt is taken as the data key. verify requires exactly 80
            // bytes, so extra or missing trailing bytes are rejected there rather than here.
            this.encryptedDataKey = subArray(encodedBytes, DATA_KEY_OFFSET,
                    encodedBytes.length - DATA_KEY_OFFSET);
        } catch (ArrayIndexOutOfBoundsException e) {
            // An index error from an array too short for the header is rewrapped, so callers see
            // the documented IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }

        // validate the field values
        verify();
    }

    /**
     * Instantiates a new encryption parameter store with the passed values.
     *
     * @param version         the format version; must be the current version
     * @param iterations      the number of iterations; must not exceed 3 bytes
     * @param salt            the salt bytes; must not be null or too short
     * @param encryptedDataKey the raw data key
     * @throws java.lang.IllegalArgumentException if any parameter is not valid
     */
    public EncryptionParams(int version, int iterations, byte[] salt, byte[] encryptedDataKey) throws IllegalArgumentException {
        this.version = version;
        // The arrays are stored by reference, not copied. Later changes by the caller show through
        // the accessors and getEncoded.
        this.salt = salt;
        this.iterations = iterations;
        this.encryptedDataKey = encryptedDataKey;
        verify();
    }

    /**
     * Creates a new encryption parameters store with the current version.
     *
     * @param iterations the number of iterations; must not exceed 3 bytes
     * @param salt the salt bytes; must not be null or too short
     * @param encryptedDataKey the raw data key
     * @throws IllegalArgumentException if any parameter is not valid
     * @see #EncryptionParams(int, int, byte[], byte[])
     */
    public EncryptionParams(int iterations, byte[] salt, byte[] encryptedDataKey) {
        this(CURRENT_VERSION, iterations, salt, encryptedDataKey);
    }

    /**
     * Verifies the encryption params are correct.
     *
     * @throws IllegalArgumentException if any are not correct
     */
    protected void verify() {
        if (this.version != CURRENT_VERSION) {
            throw new IllegalArgumentException("Unsupported version: " + version);
        }

        // The count is written in 3 bytes, so the ceiling is 0xffffff (16,777,215). A larger value
        // would lose its high bits in encodeIterations.
        if (iterations > 0xffffff) {
            throw new IllegalArgumentException(
                    "Number of iterations is high to fit in 3 bytes: " + iterations);
        }

        if (salt == null) {
            throw new IllegalArgumentException("salt cannot be null");
        }

        if (salt.length != SALT_LENGTH) {
            throw new IllegalArgumentException("Salt is incorrect length: " + salt.length + " bytes");
        }

        if (encryptedDataKey == null) {
            throw new IllegalArgumentException("encryptedDataKey cannot be null");
        }

        // 0x50 is 80 bytes, and the data key must have exactly this length.
        if (encryptedDataKey.length != 0x50) {
            throw new IllegalArgumentException(
                    "encryptedDataKey is incorrect length: " + encryptedDataKey.length + " bytes");
        }
    }

    /**
     * Decodes a uint24 from the passed array starting at {@link #ITERATION_COUNT_OFFSET}.
     * @param array the bytes
     * @return the decoded iteration count
     * @throws java.lang.ArrayIndexOutOfBoundsException if not all 3 bytes are present
     */
    private static int decodeIterations(byte[] array) {
        // Big-endian: bytes 0x01, 0x86, 0xA0 decode to 0x0186A0 = 100000. Each byte is masked so
        // its sign bit does not spread into the higher bits.
        return ((array[ITERATION_COUNT_OFFSET] & 0xff) << 16)
                | ((array[ITERATION_COUNT_OFFSET + 1] & 0xff) << 8)
                | (array[ITERATION_COUNT_OFFSET + 2] & 0xff);
    }

    /**
     * Encodes the passed uint24 into the passed array starting at
     * {@link #ITERATION_COUNT_OFFSET}.
     *
     * @param iterations the iteration count
     * @param array     will receive the encoded bytes
     * @throws java.lang.ArrayIndexOutOfBoundsException if not all 3 bytes are present
     */
    private static void encodeIterations(int iterations, byte[] array) {
        // Each byte cast keeps only the low 8 bits of the shifted value, so any bits above 24 are
        // dropped. verify keeps the count within that range.
        array[ITERATION_COUNT_OFFSET + 2] = (byte) iterations;
        array[ITERATION_COUNT_OFFSET + 1] = (byte) (iterations >> 8);
        array[ITERATION_COUNT_OFFSET] = (byte) (iterations >> 16);
    }

    /**
     * Returns a sub array of paramBytes array starting from offset index and
     * of the length specified by length
     * @param paramBytes the array from which to return the subarray
     * @param offset the start index for the subarray
     * @param length the length of the subarray
     * @return byte[] of the subarray
     */
    private byte[] subArray(byte[] paramBytes, int offset, int length) {
        byte[] result = new byte[length];
        System.arraycopy(paramBytes, offset, result, 0, length);
        return result;
    }

    /**
     * Returns the number of iterations the derivation function should use
     * (assuming PBKDF2).
     *
     * @return the iteration count, up to 3 bytes in size
     */
    public int getIterations() {
        return iterations;
    }

    /**
     * Returns the raw salt bytes.
     * @return The salt
     */
    public byte[] getSalt() {
        // The internal array is returned, as with getEncryptedDataKey, so changes to it affect
        // this instance.
        return salt;
    }

    /**
     * Returns a byte array of the parameters. The caller may modify the returned
     * array without affecting the internal values.
     *
     * @return the encoded parameters
     */
    public byte[] getEncoded() {
        // Sized from the actual key length. With a verified 80-byte key this is 100 bytes.
        byte[] encodedParams = new byte[DATA_KEY_OFFSET + encryptedDataKey.length];

        // set the version byte at offset 0
        encodedParams[VERSION_OFFSET] = (byte) version;

        // write the lower 3 bytes of iterations to the next 3 bytes
        encodeIterations(iterations, encodedParams);

        // copy the salt bytes from salt to the next set of bytes
        System.arraycopy(salt, 0, encodedParams, SALT_OFFSET, salt.length);

        // copy the encrypted data key bytes to the remaining bytes
        System.arraycopy(encryptedDataKey, 0, encodedParams, DATA_KEY_OFFSET, encryptedDataKey.length);

        return encodedParams;
    }

    /**
     * Returns a base64 string of the parameters.
     *
     * @return the encoded parameters
     */
    public String getEncodedAsBase64() {
        // Uses the URL-safe alphabet without '=' padding, so 100 encoded bytes give 134
        // characters.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(getEncoded());
    }

    /**
     * Returns the encrypted data key bytes. The internal array is returned,
     * so modifications to it affect this instance.
     *
     * @return the data key
     */
    public byte[] getEncryptedDataKey() {
        return encryptedDataKey;
    }
}
