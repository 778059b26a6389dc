package com.brivira.signature;

import com.brivira.cfm2.Util;
import com.brivira.key.BriviraKey;
import com.brivira.utils.MessageUtil;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the signature engines. Input is collected until sign or verify, then hashed, encoded by
 * the subclass and signed or verified on the HSM with a key of the classes given to the
 * constructor.
 */
abstract class BriviraSignature extends SignatureSpi {
	static final Logger logger = LogManager.getLogger("BriviraSignature");
	/**
	 * Hash type of the NONEwith engines: the input is signed as given.
	 */
	private static final int NO_HASH = -1;

	protected int hashType;
	protected BriviraKey briviraKey;
	private final Class<?> privateKeyClass;
	private final Class<?> publicKeyClass;
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	protected BriviraSignature(Class<?> privateKeyClass, Class<?> publicKeyClass) {
		this(NO_HASH, privateKeyClass, publicKeyClass);
	}

	/**
	 * @param hashType Util.*_TYPE of the digest, or -1 for none
	 */
	protected BriviraSignature(int hashType, Class<?> privateKeyClass, Class<?> publicKeyClass) {
		this.hashType = hashType;
		this.privateKeyClass = privateKeyClass;
		this.publicKeyClass = publicKeyClass;
	}

	protected abstract byte[] sign(byte[] encodedHash) throws SignatureException;

	protected abstract boolean verify(byte[] encodedHash, byte[] signature) throws SignatureException;

	protected abstract byte[] encodeHash(byte[] hash);

	/**
	 * Most input bytes accepted between init and sign or verify; no limit by default.
	 */
	protected int getMaxInputSize() {
		return Integer.MAX_VALUE;
	}

	/**
	 * Hashes data with this provider's digest of hashType, which works natively and switches to
	 * software for long input.
	 */
	protected byte[] generateHash(byte[] data) throws SignatureException {
		try {
			return MessageDigest.getInstance(Util.getMessageDigestName(hashType), "Brivira").digest(data);
		} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
			throw new SignatureException(e);
		}
	}

	protected BriviraKey getKey() {
		return briviraKey;
	}

	@Override
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		init(privateKey, privateKeyClass);
	}

	@Override
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		init(publicKey, publicKeyClass);
	}

	@Override
	protected void engineUpdate(byte b) throws SignatureException {
		engineUpdate(new byte[] { b }, 0, 1);
	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
		if ((long) data.size() + len > getMaxInputSize()) {
			throw new SignatureException(String.format("Input of %d bytes exceeds the maximum of %d bytes",
					(long) data.size() + len, getMaxInputSize()));
		}
		data.write(b, off, len);
	}

	@Override
	protected byte[] engineSign() throws SignatureException {
		try {
			return sign(hashAndEncode());
		} finally {
			data.reset();
		}
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		try {
			return verify(hashAndEncode(), sigBytes);
		} finally {
			data.reset();
		}
	}

	@Override
	protected void engineSetParameter(String param, Object value) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected Object engineGetParameter(String param) {
		throw new UnsupportedOperationException();
	}

	private void init(Key key, Class<?> keyClass) throws InvalidKeyException {
		if (!keyClass.isInstance(key)) {
			throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_KEY_TYPE")
					+ String.format("Expected %s got %s", keyClass.getSimpleName(),
							(key == null) ? null : key.getClass().getName()));
		}
		briviraKey = (BriviraKey) key;
		data.reset();
	}

	/**
	 * Without a hash the input goes to the subclass as given, since there is no digest to encode.
	 */
	private byte[] hashAndEncode() throws SignatureException {
		byte[] hash = generateHash(data.toByteArray());
		return (hashType == NO_HASH) ? hash : encodeHash(hash);
	}
}
