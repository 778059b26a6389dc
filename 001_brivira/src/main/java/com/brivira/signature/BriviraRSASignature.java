/*
 * Provides PKCS #1 style RSA signatures through native Cryptography calls on the key's handle,
 * with output buffers sized to the modulus length in bytes. encodeHash wraps the hash in a DER
 * DigestInfo structure. verify recovers the signed bytes and compares them with the bytes it is
 * given. getKey narrows the inherited key to BriviraRSAKey so sign and verify can read the modulus
 * and handle.
 */
package com.brivira.signature;

import com.brivira.asn1.Encoder;
import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Cryptography;
import com.brivira.cfm2.Util;
import com.brivira.key.BriviraRSAKey;
import com.brivira.key.BriviraRSAPrivateKey;
import com.brivira.key.BriviraRSAPublicKey;
import com.brivira.utils.SizeUtil;

import java.security.SignatureException;
import java.util.Arrays;

/**
 * The Class BriviraRSASignature.
 */
abstract class BriviraRSASignature extends BriviraSignature {
	private int logId;

	@SuppressWarnings("ansijavadoc")
	protected BriviraRSASignature() {
		super(BriviraRSAPrivateKey.class,  BriviraRSAPublicKey.class);
	}

	protected BriviraRSASignature(final int hashType) {
		super(hashType, BriviraRSAPrivateKey.class,  BriviraRSAPublicKey.class);
	}

	@Override
	protected byte[] sign(final byte[] data)
			throws SignatureException {
		BriviraRSAKey key = getKey();
		
		// Example: a 2048-bit modulus gives a 256-byte signature buffer.
		int signatureLen = (SizeUtil.roundup(key.getModulus().bitLength(), 8)/8); // bits to bytes
		byte[] signature = new byte[signatureLen];
		
		try {
			Cryptography.rsaSign(key.getHandle(), signatureLen, data, signature);
		} catch (CFM2Exception e) {
			throw new SignatureException(e);
		}
		
		return signature;
	}

	@Override
	protected boolean verify(final byte[] data, final byte[] signToBeVerified)
			throws SignatureException {
		BriviraRSAKey key = getKey();
		
		int decryptedLen = (SizeUtil.roundup(key.getModulus().bitLength(), 8)/8); // bits to bytes
		byte[] decrypted = new byte[decryptedLen];
		// One-element in/out length: it starts at the buffer capacity and is read after the native
		// call as the number of recovered bytes.
		int[] outSize = new int[1];
		outSize[0] = decrypted.length;
		
		try {
			Cryptography.rsaVerify(key.getHandle(), decryptedLen, signToBeVerified, decrypted, outSize);
			
			// Recovered output longer than the expected data cannot match, so it is logged and
			// falls through to return false.
			if (outSize[0] > data.length) {
				logger.warn("Failed to verify signature input was {} bytes but got out {} bytes of output", data.length, outSize[0]);
			} else {
				// Only the first outSize[0] bytes count, and they must equal data byte for byte,
				// length included.
				return Arrays.equals(Arrays.copyOfRange(decrypted, 0, outSize[0]), data);
			}
		} catch (CFM2Exception ex) {
			// Status 239 counts as a signature mismatch; any other native failure becomes
			// SignatureException.
			if (ex.getStatus() == 239) {
				return false;
			}
			throw new SignatureException(ex);
		}
		
		return false;
	}
	
	/**
	 * Builds SEQUENCE { SEQUENCE { digest OID for hashType, NULL }, OCTET STRING hash } with the
	 * Encoder helpers.
	 */
	@Override
	protected byte[] encodeHash(final byte[] bytes) {
		// Follows PKCS #1 and RFC 3447
		return Encoder.encodeSequence(
				Encoder.encodeSequence(Encoder.encodeOid(Util.getMessageDigestOID(hashType)), Encoder.encodeNull()),
				Encoder.encodeOctectString(bytes));
	}
	
	@Override
	protected BriviraRSAKey getKey() {
		// Any key that is not a BriviraRSAKey is rejected before the cast, so callers can rely on
		// getModulus and getHandle.
		if (briviraKey instanceof BriviraRSAKey == false) {
			throw new RuntimeException("BUG: Got a wrong key type for RSA Signature");
		}
		
		return (BriviraRSAKey)briviraKey;
	}

	public int getLogId() {
		return logId;
	}

	public void setLogId(int logId) {
		this.logId = logId;
	}
}
