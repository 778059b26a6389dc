package com.brivira.messagedigest;

/**
 * The Class BriviraSHA224MessageDigest.
 */
public class BriviraSHA224MessageDigest extends BriviraMessageDigest {
	public BriviraSHA224MessageDigest() {
		// Algorithm id 6 with a 28-byte digest length.
		super(6, 28);
	}
}
