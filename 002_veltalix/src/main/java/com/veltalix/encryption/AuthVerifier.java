package com.veltalix.encryption;

import java.util.Base64;

import com.veltalix.proto.Authentication;

/**
 * The password hash that proves the password to the server: PBKDF2(password, salt, iterations,
 * 256). Encoded for registration as version 1 | iterations (uint24 big-endian) | salt | hash,
 * URL-safe Base64 without padding.
 */
public class AuthVerifier {

    private static final int VERSION = 1;

    private final int iterations;
    private final byte[] salt;
    private final byte[] encodedPassword;

    /**
     * An empty verifier, used to compute login auth hashes with {@link #getAuthResponse2}.
     */
    public AuthVerifier() {
        this(0, new byte[0], new byte[0]);
    }

    public AuthVerifier(int iterations, byte[] salt, byte[] encodedPassword) {
        this.iterations = iterations;
        this.salt = salt;
        this.encodedPassword = encodedPassword;
    }

    /**
     * @return the 32-byte hash PBKDF2(password, salt, iterations, 256)
     */
    public static byte[] encodePassword(int iterations, byte[] salt, char[] password) {
        return EncryptionUtil.deriveKey(new String(password), salt, iterations);
    }

    public String getEncodedAsBase64() {
        byte[] encoded = new byte[4 + salt.length + encodedPassword.length];
        encoded[0] = (byte) VERSION;
        encoded[1] = (byte) (iterations >> 16);
        encoded[2] = (byte) (iterations >> 8);
        encoded[3] = (byte) iterations;
        System.arraycopy(salt, 0, encoded, 4, salt.length);
        System.arraycopy(encodedPassword, 0, encoded, 4 + salt.length, encodedPassword.length);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(encoded);
    }

    /**
     * @return the auth hash for validate_auth_hash, the same bytes as {@link #encodePassword}
     */
    public byte[] getAuthResponse2(String password, Authentication.Salt salt, int iterations) {
        return EncryptionUtil.deriveKey(password, salt.getSalt().toByteArray(), iterations);
    }
}
