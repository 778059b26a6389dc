/*
 * Fixes the shared digest engine to the SHA-256 algorithm type with a 32-byte output length.
 */
package com.brivira.messagedigest;

import com.brivira.cfm2.Util;

/**
 * The Class BriviraSHA256MessageDigest.
 */
public class BriviraSHA256MessageDigest extends BriviraMessageDigest {
	@SuppressWarnings("javadoc")
	public BriviraSHA256MessageDigest() {
		super(Util.SHA256_TYPE, 32);
	}
}
