package com.brivira.signature;

import com.brivira.cfm2.Util;

/**
 * The Class BriviraRSASHA384Signature.
 */
public class BriviraRSASHA384Signature extends BriviraRSASignature {
	@SuppressWarnings("ansijavadoc")
	public BriviraRSASHA384Signature() {
		// Hash type 4 is passed up unchanged.
		super(Util.SHA384_TYPE);
	}

}
