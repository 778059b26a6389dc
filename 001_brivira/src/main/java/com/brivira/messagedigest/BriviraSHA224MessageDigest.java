/*
 * Fixes the shared digest engine to the SHA-224 algorithm type with a 28-byte output length.
 */
package com.brivira.messagedigest;

import com.brivira.cfm2.Util;

/**
 * The Class BriviraSHA224MessageDigest.
 */
public class BriviraSHA224MessageDigest extends BriviraMessageDigest {
	public BriviraSHA224MessageDigest() {
		super(Util.SHA224_TYPE, 28);
	}
}
