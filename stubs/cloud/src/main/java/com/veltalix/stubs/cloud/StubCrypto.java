/*
 * Stand-in of the cloud backend of the SSO service, for development and tests; not the real backend.
 * This file holds the server side of the byte layouts the client uses.
 */
package com.veltalix.stubs.cloud;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * The server's crypto, written with the JDK (BouncyCastle only for key encodings):
 * <ul>
 * <li>AES-GCM: nonce(12) || ciphertext || tag(16);</li>
 * <li>AES-CBC: IV(16) || ciphertext, with PKCS#7 padding or without;</li>
 * <li>PBKDF2-HMAC-SHA256 over the UTF-8 password, 256-bit output;</li>
 * <li>RSA PKCS#1 v1.5 (block type 2 with a public key, block type 1 with a private key);</li>
 * <li>encryption params: version 1 | iterations (uint24) | salt(16) | AES-CBC-nopad(IV || key || key);</li>
 * <li>TOTP (RFC 6238, HMAC-SHA1, 30 s, 6 digits).</li>
 * </ul>
 */
final class StubCrypto {

    static final SecureRandom RANDOM = new SecureRandom();

    private StubCrypto() {
    }

    static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /**
     * @return six random decimal digits, as sent in a text message or an email
     */
    static String code() {
        return String.format("%06d", RANDOM.nextInt(1_000_000));
    }

    static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Decodes URL-safe Base64 with or without padding.
     */
    static byte[] unb64(String text) {
        return Base64.getUrlDecoder().decode(text);
    }

    static byte[] gcmEncrypt(byte[] key, byte[] plain) {
        try {
            byte[] nonce = random(12);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            return concat(nonce, cipher.doFinal(plain));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("AES-GCM encryption failed: " + e.getMessage(), e);
        }
    }

    static byte[] gcmDecrypt(byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, 12));
            return cipher.doFinal(data, 12, data.length - 12);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IllegalArgumentException("AES-GCM decryption failed: " + e.getMessage(), e);
        }
    }

    static byte[] cbcEncrypt(byte[] key, byte[] plain, boolean padding) {
        try {
            byte[] iv = random(16);
            Cipher cipher = Cipher.getInstance(padding ? "AES/CBC/PKCS5Padding" : "AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return concat(iv, cipher.doFinal(plain));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("AES-CBC encryption failed: " + e.getMessage(), e);
        }
    }

    static byte[] cbcDecrypt(byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
            return cipher.doFinal(data, 16, data.length - 16);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IllegalArgumentException("AES-CBC decryption failed: " + e.getMessage(), e);
        }
    }

    static byte[] pbkdf2(String password, byte[] salt, int iterations) {
        try {
            // The JDK encodes the password chars as UTF-8.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * @return the encryption params that hold dataKey under a key derived from password
     */
    static byte[] encryptionParams(String password, byte[] dataKey, int iterations) {
        byte[] salt = random(16);
        byte[] encrypted = cbcEncrypt(pbkdf2(password, salt, iterations), concat(dataKey, dataKey), false);
        byte[] header = {1, (byte) (iterations >> 16), (byte) (iterations >> 8), (byte) iterations};
        return concat(header, salt, encrypted);
    }

    static KeyPair rsaKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, RANDOM);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * @return the DER PKCS#1 RSAPublicKey, the form the client parses
     */
    static byte[] pkcs1Public(PublicKey key) {
        try {
            return SubjectPublicKeyInfo.getInstance(key.getEncoded()).parsePublicKey().getEncoded();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * @return the DER PKCS#1 RSAPrivateKey, the form the client parses
     */
    static byte[] pkcs1Private(PrivateKey key) {
        try {
            return PrivateKeyInfo.getInstance(key.getEncoded()).parsePrivateKey().toASN1Primitive().getEncoded();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * @param pkcs8 a PKCS#8 RSA private key (CRT form)
     */
    static KeyPair rsaKeyPair(byte[] pkcs8) {
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) factory.generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
            PublicKey publicKey = factory.generatePublic(
                    new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent()));
            return new KeyPair(publicKey, privateKey);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    static PublicKey rsaPublicFromPkcs1(byte[] pkcs1) {
        try {
            org.bouncycastle.asn1.pkcs.RSAPublicKey key = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(pkcs1);
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * PKCS#1 v1.5: a public key encrypts (block type 2), a private key signs in the raw form the
     * client reverses with its public key (block type 1).
     */
    static byte[] rsaEncrypt(Key key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("RSA encryption failed: " + e.getMessage(), e);
        }
    }

    static byte[] rsaDecrypt(PrivateKey key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("RSA decryption failed: " + e.getMessage(), e);
        }
    }

    /**
     * @return the RFC 6238 code for the 30-second step that holds timeMillis
     */
    static String totp(byte[] secret, long timeMillis) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 30_000L).array());
            int offset = hash[hash.length - 1] & 0x0f;
            int binary = new BigInteger(1, Arrays.copyOfRange(hash, offset, offset + 4)).intValue() & 0x7fffffff;
            return String.format("%06d", binary % 1_000_000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * @return the secret in Base32 (RFC 4648, no padding), as authenticator apps take it
     */
    static String base32(byte[] data) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        StringBuilder out = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (byte b : data) {
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                out.append(alphabet.charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        if (bits > 0) {
            out.append(alphabet.charAt((buffer << (5 - bits)) & 31));
        }
        return out.toString();
    }

    static boolean same(byte[] a, byte[] b) {
        return MessageDigest.isEqual(a, b);
    }

    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] result = new byte[length];
        int position = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, result, position, part.length);
            position += part.length;
        }
        return result;
    }
}
