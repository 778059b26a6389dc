/*
 * Signs caller data directly with ECDSA, passing the input through as the hash and then fitting it
 * to the curve length.
 */
package com.brivira.signature;

import com.brivira.utils.MessageUtil;

import java.security.SignatureException;

/**
 * The Class BriviraNoneWithECDASignature.
 */
public class BriviraNoneWithECDASignature extends BriviraECDSASignature {
	@SuppressWarnings("javadoc")
	public BriviraNoneWithECDASignature() {
		// Hash type -1 is used because the input is signed without hashing.
		super(-1);
	}
	@Override
	protected int getMaxInputSize() {
		// Example: a key getSize() of 256 gives a 32-byte input limit.
		return this.getKey().getSize()/8;
	}
	@Override
	protected byte[] adjustDataBuffer(byte[] b) throws SignatureException {
		// Null would fail in the superclass at b.length, and an empty array would be padded to all
		// zeros, so both are rejected here first.
		if (b == null || b.length == 0) {
			throw new SignatureException(MessageUtil.getError("ECDSA_NONE_WITH_ECDSA_ZERO_DATA"));
		}
		return super.adjustDataBuffer(b);
	}
	@Override
	protected byte[] generateHash(final byte[] data) {
		return data;
	}
}
