package com.brivira.signature;

import com.brivira.cfm2.Util;

/**
 * The Class BriviraRSASHA1Signature.
 */
public class BriviraRSASHA1Signature extends BriviraRSASignature {
	@SuppressWarnings("ansijavadoc")
	public BriviraRSASHA1Signature() {
		// Hash type 2 is passed up unchanged.
		super(Util.SHA1_TYPE);
	}
}
