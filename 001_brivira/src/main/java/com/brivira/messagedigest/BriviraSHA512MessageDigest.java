/*
 * Fixes the shared digest engine to the SHA-512 algorithm type with a 64-byte output length.
 */
package com.brivira.messagedigest;

import com.brivira.cfm2.Util;

/**
 * The Class BriviraSHA512MessageDigest.
 */
public class BriviraSHA512MessageDigest extends BriviraMessageDigest {
	@SuppressWarnings("javadoc")
	public BriviraSHA512MessageDigest() {
		super(Util.SHA512_TYPE,64);
	}
}
