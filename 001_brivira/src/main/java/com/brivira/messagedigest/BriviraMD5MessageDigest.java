package com.brivira.messagedigest;

/**
 * The Class BriviraMD5MessageDigest.
 */
public class BriviraMD5MessageDigest extends BriviraMessageDigest {
	@SuppressWarnings("javadoc")
	public BriviraMD5MessageDigest() {
		// Algorithm id 1 with a 16-byte digest; native results of any other length are rejected.
		super(1, 16);
	}
}
