package com.brivira.messagedigest;

/**
 * The Class BriviraSHA1MessageDigest.
 */
public class BriviraSHA1MessageDigest extends BriviraMessageDigest {
	@SuppressWarnings("javadoc")
	public BriviraSHA1MessageDigest() {
		// Algorithm id 2 with a 20-byte digest length.
		super(2, 20);
	}
}
