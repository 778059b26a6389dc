/*
 * Fixes the shared digest engine to the MD5 algorithm type with a 16-byte output length.
 */
package com.brivira.messagedigest;

import com.brivira.cfm2.Util;

/**
 * The Class BriviraMD5MessageDigest.
 */
public class BriviraMD5MessageDigest extends BriviraMessageDigest {
	@SuppressWarnings("javadoc")
	public BriviraMD5MessageDigest() {
		super(Util.MD5_TYPE, 16);
	}
}
