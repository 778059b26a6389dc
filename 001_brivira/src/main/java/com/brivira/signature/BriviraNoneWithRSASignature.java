/*
 * Signs caller data with RSA without hashing it, through the RSA base constructor that takes no
 * hash type.
 */
package com.brivira.signature;

import com.brivira.utils.SizeUtil;

/**
 * The Class BriviraNoneWithRSASignature.
 */
public class BriviraNoneWithRSASignature extends BriviraRSASignature {
	
	@Override
	protected int getMaxInputSize() {
		// The limit is the modulus length in bytes minus 11; a 2048-bit modulus gives 256 - 11 =
		// 245 bytes.
		return ((SizeUtil.roundup(getKey().getModulus().bitLength(), 8)/8)-11);
	}
	@Override
	protected byte[] generateHash(final byte[] data) {
		return data;
	}
}
