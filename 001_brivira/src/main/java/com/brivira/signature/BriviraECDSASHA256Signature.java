package com.brivira.signature;

import com.brivira.cfm2.Util;

/**
 * The Class BriviraECDSASHA256Signature.
 */
public class BriviraECDSASHA256Signature extends BriviraECDSASignature {
	@SuppressWarnings("javadoc")
	public BriviraECDSASHA256Signature() {
		// Hash type 3 is passed up unchanged.
		super(Util.SHA256_TYPE);
	}
}
