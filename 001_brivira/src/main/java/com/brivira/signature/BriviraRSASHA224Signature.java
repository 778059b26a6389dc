package com.brivira.signature;

import com.brivira.cfm2.Util;

/**
 * The Class BriviraRSASHA224Signature.
 */
public class BriviraRSASHA224Signature extends BriviraRSASignature {
	@SuppressWarnings("ansijavadoc")
	public BriviraRSASHA224Signature() {
		// Hash type 6 is passed up unchanged.
		super(Util.SHA224_TYPE);
	}

}
