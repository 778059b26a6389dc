/*
 * Provides RSA-PSS signing and verification through native Signatures calls. Each call passes the
 * hash type and the modulus length in bytes along with the unencoded hash. Unlike the PKCS #1
 * base, the hash is not wrapped in an ASN.1 structure, and getMaxInputSize reports a fixed 16000
 * bytes.
 */
package com.brivira.signature;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Signatures;
import com.brivira.key.BriviraRSAKey;
import com.brivira.utils.SizeUtil;

import java.security.SignatureException;

abstract class BriviraRSAPSSSignature extends BriviraRSASignature {
	private static final int MAX_SUPPORTED_MSG_LEN = 200 * 80;
	/**
	 * Native status that verify returns as a failed check (false) instead of throwing.
	 */
	final static int ERR_BAD_PKCS_DATA = 27;
	
	@SuppressWarnings("javadoc")
	protected BriviraRSAPSSSignature(final int hashType) {
		super(hashType);
	}
	
	@Override
	protected int getMaxInputSize() {
		return MAX_SUPPORTED_MSG_LEN;
	}

	@Override
	protected byte[] encodeHash(byte[] hash) {
		return hash;
	}
	
	@Override
	protected byte[] sign(byte[] hash)
			throws SignatureException {
		BriviraRSAKey key = getKey();
		
		// The signature buffer is exactly the modulus length, for example 256 bytes for a 2048-bit
		// key.
		int signatureLen = (SizeUtil.roundup(key.getModulus().bitLength(), 8)/8); // bits to bytes
		byte[] signature = new byte[signatureLen];
		try {
			Signatures.rsaSignPSS(key, hashType, signatureLen, hash, signature);
		} catch (CFM2Exception e) {
			throw new SignatureException(e);
		}
		
		return signature;
	}

	@Override
	protected boolean verify(byte[] hash, byte[] sig)
			throws SignatureException {
		BriviraRSAKey key = getKey();
		
		int signatureLen = (SizeUtil.roundup(key.getModulus().bitLength(), 8)/8); // bits to bytes
		
		try {
			return Signatures.rsaVerifyPSS(key, hashType, signatureLen, hash, sig);
		} catch (CFM2Exception e) {
			if (e.getStatus() == ERR_BAD_PKCS_DATA) {
				return false;
			}
			// Any other status is an error rather than a mismatch and surfaces as
			// SignatureException.
			throw new SignatureException(e);
		}
	}

}
