/*
 * Wraps and unwraps keys with an RSA key and OAEP padding, handing the work to Util.rsaAesWrapKey
 * and Util.rsaAesUnwrapKey with the padding that was chosen. Initialisation rejects any parameter
 * spec and any mode other than wrap or unwrap. It also requires an RSA public key for wrapping and
 * an RSA private key for unwrapping. IV updates are ignored, and the output size is derived only
 * from the modulus length.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Util;
import com.brivira.key.BriviraKey;
import com.brivira.key.BriviraRSAPrivateKey;
import com.brivira.key.BriviraRSAPublicKey;
import com.brivira.utils.CryptoId;
import com.brivira.utils.MessageUtil;
import com.brivira.utils.SizeUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class BriviraRSAAESCipher extends BriviraCipher {
	public BriviraRSAAESCipher() {
		// Only WRAP_MODE and UNWRAP_MODE are listed, with no parameter spec class.
		super("RSAAESWRAP", "ECB", "OAEPPadding", new String[] { "OAEPPadding", "OAEPWithSHA-1ANDMGF1PADDING",
				"OAEPWithSHA-224ANDMGF1Padding", "OAEPWithSHA-256ANDMGF1Padding", "OAEPWithSHA-384ANDMGF1Padding",
				"OAEPWithSHA-512ANDMGF1Padding" }, new String[] { "ECB" },
				new int[] { Cipher.WRAP_MODE, Cipher.UNWRAP_MODE }, null, 1, -1);
	}

	@Override
	protected byte[] processBytes(byte[] input, boolean isFinal) throws CFM2Exception, BadPaddingException {
		return null;
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		// A fresh log id is assigned on every init, including those that then fail.
		setLogId(CryptoId.getId());
		if (spec != null) {
			throw new InvalidAlgorithmParameterException(MessageUtil.getError("CIPHER_SPEC_NOT_SUPPORTED"));
		}
		// After the spec check, every other rule lives in the three-argument overload.
		engineInit(opmode, key, random);
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		// Encrypt and decrypt fail with UnsupportedOperationException, not InvalidKeyException.
		if ((opmode != Cipher.WRAP_MODE) && (opmode != Cipher.UNWRAP_MODE)) {
			throw new UnsupportedOperationException(MessageUtil.getError("CIPHER_WRAP_UNWRAP_MODE_ONLY"));
		}

		String keyAlgorithm = key.getAlgorithm();
		// The algorithm name is compared ignoring case, so "rsa" passes; a null name is rejected.
		if (keyAlgorithm == null || !keyAlgorithm.equalsIgnoreCase("RSA")) {
			throw new InvalidKeyException(
					MessageUtil.getError("UNSUPPORTED_KEY_TYPE") + String.format("Expected RSA got %s", keyAlgorithm));
		}

		// Wrapping needs the public half of the pair.
		if ((opmode == Cipher.WRAP_MODE) && !(key instanceof RSAPublicKey)) {
			throw new InvalidKeyException(
					MessageUtil.getError("UNSUPPORTED_KEY_TYPE") + "Expected RSAPublicKey");
		}

		// Unwrapping needs the private half.
		if ((opmode == Cipher.UNWRAP_MODE) && !(key instanceof RSAPrivateKey)) {
			throw new InvalidKeyException(
					MessageUtil.getError("UNSUPPORTED_KEY_TYPE") + "Expected RSAPrivateKey");
		}

		// The key is stored only after every check has passed.
		initialize(opmode, key);
	}

	@Override
	protected void setCurrentIv(byte[] currentIv, boolean persist) {
		// RSA has no IV
	}

	private int getModulusSizeInBytes() {
		// Integer division drops any partial byte: a 2048-bit modulus gives 256 and a 2047-bit one
		// gives 255, before SizeUtil.roundup with 8 is applied.
		return SizeUtil.roundup(((RSAKey) getKey()).getModulus().bitLength() / 8, 8);
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		// The result depends only on the key, not on inputLen.
		return getModulusSizeInBytes();
	}

	@Override
	protected Key engineUnwrap(byte[] wrappedKeyBytes, String wrappedKeyAlgorithm, int wrappedKeyType)
			throws InvalidKeyException, NoSuchAlgorithmException {
		// The wrapped bytes are validated before any device call.
		validateWrappedKey(wrappedKeyBytes);
		try {
			// The key must be a BriviraRSAPrivateKey; any other RSA private key fails the cast with
			// ClassCastException, not InvalidKeyException.
			return Util.rsaAesUnwrapKey((BriviraRSAPrivateKey) getKey(), wrappedKeyBytes, wrappedKeyAlgorithm, wrappedKeyType, null, getPadding());
		} catch (com.brivira.cfm2.CFM2Exception e) {
			// Device errors reach the caller as InvalidKeyException.
			throw new InvalidKeyException(e);
		}
	}

	@Override
	protected byte[] engineWrap(Key keyToBeWrapped) throws IllegalBlockSizeException, InvalidKeyException {
		try {
			// Both keys must be BriviraKey instances, or the cast throws ClassCastException.
			return Util.rsaAesWrapKey((BriviraRSAPublicKey) getKey(), (BriviraKey) keyToBeWrapped, getPadding());
		} catch (com.brivira.cfm2.CFM2Exception e) {
			// Device errors are rethrown as InvalidKeyException, as in unwrap.
			throw new InvalidKeyException(e);
		}
	}
}
