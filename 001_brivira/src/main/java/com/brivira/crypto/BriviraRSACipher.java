/*
 * Performs RSA encryption, decryption and key wrapping on the HSM, and the chosen padding picks
 * one of three paths. OAEP names use the pkcs1v22 calls with a hash taken from the name, NoPadding
 * uses raw modular exponentiation, and every other padding uses PKCS#1 v1.5. processBytes checks
 * the input length against getMaxInputSize and rejects raw input larger than the modulus. process
 * then calls the device into a modulus-sized buffer and, when decrypting, trims the result to the
 * plaintext length.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Cryptography;
import com.brivira.cfm2.Util;
import com.brivira.key.BriviraKey;
import com.brivira.key.BriviraRSAPrivateKey;
import com.brivira.key.BriviraRSAPublicKey;
import com.brivira.utils.SizeUtil;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class BriviraRSACipher extends BriviraCipher {
    public BriviraRSACipher() {
        super("RSA", "ECB", "PKCS1Padding",
                new String[]{
                        "NoPadding",
                        "PKCS1Padding",
                        "OAEPPadding",
                        "OAEPWithSHA-1ANDMGF1PADDING",
                        "OAEPWithSHA-224ANDMGF1Padding",
                        "OAEPWithSHA-256ANDMGF1Padding",
                        "OAEPWithSHA-384ANDMGF1Padding",
                        "OAEPWithSHA-512ANDMGF1Padding"}, new String[]{"ECB"},
                new int[]{Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE, Cipher.WRAP_MODE, Cipher.UNWRAP_MODE}, null, 1, -1);
    }

    /**
     * Example with a 256-byte modulus: encrypting with OAEP and SHA-256 (32-byte hash) allows 256
     * - 64 - 2 = 190 bytes, PKCS#1 v1.5 allows 245 and NoPadding allows 256. Decrypt, wrap and
     * unwrap modes all allow the full modulus size.
     */
    private int getMaxInputSize() {
        if (getOpmode() == Cipher.ENCRYPT_MODE) {
            if (isOaep()) {
                int hashSize = Util.getHashLen(getHashType());
                return getModulusSizeInBytes() - 2 * hashSize - 2;
            } else if (isModexp()) {
                return getModulusSizeInBytes();
            } else {
                return getModulusSizeInBytes() - 11;
            }
        } else {
            return getModulusSizeInBytes();
        }
    }

    /**
     * This no-op override keeps any IV from being stored.
     */
    protected void setCurrentIv(byte[] currentIv, boolean persist) { // RSA has no IV
    }

    @Override
    protected byte[] processBytes(byte[] input, boolean isFinal) throws CFM2Exception, BadPaddingException {
        RSAKey key = (RSAKey) getKey();
        int modulusBytes = getModulusSizeInBytes();

        SizeUtil.checkInputSize(getClass().getName(), input.length, getMaxInputSize());

        if (isModexp()) {
            // raw input must not exceed the modulus
            BigInteger bi = new BigInteger(1, input);
            // compareTo returns 1 only when the input is strictly greater, so an input equal to
            // the modulus is not rejected here.
            if (bi.compareTo(key.getModulus()) == 1) {
                throw new BadPaddingException("Message is larger than modulus");
            }
        }

        // The key must also be a BriviraKey, or this cast throws ClassCastException.
        return process((BriviraKey) key, input, modulusBytes);
    }

    private byte[] process(BriviraKey key, byte[] input, int modulusBytes) throws CFM2Exception {
        // When encrypting, the full modulus-sized buffer is returned as it is.
        byte[] output = new byte[modulusBytes];
        // hashType is 0 for non-OAEP paddings and is passed only to the OAEP calls.
        int hashType = getHashType();

        if (getOpmode() == Cipher.ENCRYPT_MODE) {
            if (isOaep()) {
                Cryptography.pkcs1v22Enc(key.getHandle(), modulusBytes, hashType, input, output);
            } else if (isModexp()) {
                Cryptography.modExpEnc(key, modulusBytes, input, output);
            } else {
                Cryptography.pkcs1v15Enc(key.getHandle(), modulusBytes, input, output);
            }
        } else if (getOpmode() == Cipher.DECRYPT_MODE) {
            // The device writes the plaintext length into clearSize[0].
            int[] clearSize = new int[1];
            if (isOaep()) {
                Cryptography.pkcs1v22Dec(key.getHandle(), modulusBytes, hashType, input, output, clearSize);
            } else if (isModexp()) {
                Cryptography.modExpDec(key, modulusBytes, input, output);
                // Raw decryption keeps the whole modulus-sized buffer, so nothing is trimmed.
                clearSize[0] = output.length;
            } else {
                Cryptography.pkcs1v15Dec(key.getHandle(), modulusBytes, input, output, clearSize);
            }
            // trim the output to the decrypted length
            byte[] finalBuffer = new byte[clearSize[0]];
            System.arraycopy(output, 0, finalBuffer, 0, finalBuffer.length);
            output = finalBuffer;
        }
        return output;
    }

    private boolean isOaep() {
        // A lowercase prefix test matches every OAEP variant, whatever its case.
        return getPadding().toLowerCase().startsWith("oaep");
    }

    private boolean isModexp() {
        return getPadding().equalsIgnoreCase("nopadding");
    }

    private int getHashType() {
        String paddingScheme = getPadding();
        // Stays 0 for NoPadding and PKCS1Padding.
        int result = 0;
        if (paddingScheme.equalsIgnoreCase("OAEPPadding")) {
            // Plain OAEPPadding uses SHA-1, the same as the explicit SHA-1 name.
            result = Util.SHA1_TYPE;
        } else if (paddingScheme.equalsIgnoreCase("OAEPWithSHA-1ANDMGF1PADDING")) {
            result = Util.SHA1_TYPE;
        } else if (paddingScheme.equalsIgnoreCase("OAEPWithSHA-256ANDMGF1Padding")) {
            result = Util.SHA256_TYPE;
        } else if (paddingScheme.equalsIgnoreCase("OAEPWithSHA-224ANDMGF1Padding")) {
            result = Util.SHA224_TYPE;
        } else if (paddingScheme.equalsIgnoreCase("OAEPWithSHA-384ANDMGF1Padding")) {
            result = Util.SHA384_TYPE;
        } else if (paddingScheme.equalsIgnoreCase("OAEPWithSHA-512ANDMGF1Padding")) {
            result = Util.SHA512_TYPE;
        }
        return result;
    }

    private int getModulusSizeInBytes() {
        return SizeUtil.roundup(((RSAKey) getKey()).getModulus().bitLength() / 8, 8);
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        // The size depends only on the key, so a PKCS#1 or OAEP decryption may return fewer bytes.
        return getModulusSizeInBytes();
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKeyBytes, String wrappedKeyAlgorithm, int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException {
        // The wrapped bytes are validated before the device is called.
        validateWrappedKey(wrappedKeyBytes);
        try {
			// The key must be a BriviraRSAPrivateKey, or the cast throws ClassCastException.
			return Util.rsaUnwrapKey((BriviraRSAPrivateKey) getKey(), wrappedKeyBytes, wrappedKeyAlgorithm,
					wrappedKeyType, null, getPadding());
		} catch (CFM2Exception e) {
            // Device errors reach the caller as InvalidKeyException.
            throw new InvalidKeyException(e);
		}
    }

    @Override
    protected byte[] engineWrap(Key keyToBeWrapped) throws IllegalBlockSizeException, InvalidKeyException {
        try {
            // Both the wrapping key and the key being wrapped must be Brivira key classes, or a
            // cast throws ClassCastException.
            return Util.rsaWrapKey((BriviraRSAPublicKey) getKey(), (BriviraKey) keyToBeWrapped, getPadding());
        } catch (CFM2Exception e) {
            throw new InvalidKeyException(e);
        }
    }
}
