package com.brivira.signature;

import com.brivira.cfm2.Util;

/**
 * The Class BriviraRSASHA512Signature.
 */
public class BriviraRSASHA512Signature extends BriviraRSASignature {
	@SuppressWarnings("ansijavadoc")
	public BriviraRSASHA512Signature() {
		// Hash type 5 is passed up unchanged.
		super(Util.SHA512_TYPE);
	}

}
