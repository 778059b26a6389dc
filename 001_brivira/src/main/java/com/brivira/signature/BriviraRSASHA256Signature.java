package com.brivira.signature;

import com.brivira.cfm2.Util;

/**
 * The Class BriviraRSASHA256Signature.
 */
public class BriviraRSASHA256Signature extends BriviraRSASignature {
	@SuppressWarnings("ansijavadoc")
	public BriviraRSASHA256Signature() {
		// Hash type 3 is passed up unchanged.
		super(Util.SHA256_TYPE);
	}
}
