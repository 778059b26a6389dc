package com.brivira.messagedigest;

/**
 * The Class BriviraSHA512MessageDigest.
 */
public class BriviraSHA512MessageDigest extends BriviraMessageDigest {
	@SuppressWarnings("javadoc")
	public BriviraSHA512MessageDigest() {
		// Algorithm id 5 with a 64-byte digest length.
		super(5,64);
	}
}
