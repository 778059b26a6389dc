/*
 * Fixes the shared digest engine to the SHA-1 algorithm type with a 20-byte output length.
 */
package com.brivira.messagedigest;

import com.brivira.cfm2.Util;

/**
 * The Class BriviraSHA1MessageDigest.
 */
public class BriviraSHA1MessageDigest extends BriviraMessageDigest {
	@SuppressWarnings("javadoc")
	public BriviraSHA1MessageDigest() {
		super(Util.SHA1_TYPE, 20);
	}
}
