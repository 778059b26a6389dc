/*
 * Fixes the shared digest engine to the SHA-384 algorithm type with a 48-byte output length.
 */
package com.brivira.messagedigest;

import com.brivira.cfm2.Util;

/**
 * The Class BriviraSHA384MessageDigest.
 */
public class BriviraSHA384MessageDigest extends BriviraMessageDigest {
	@SuppressWarnings("javadoc")
	public BriviraSHA384MessageDigest() {
		super(Util.SHA384_TYPE, 48);
	}
}
