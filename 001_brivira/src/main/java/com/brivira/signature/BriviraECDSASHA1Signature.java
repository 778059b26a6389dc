package com.brivira.signature;

import com.brivira.cfm2.Util;

/**
 * The Class BriviraECDSASHA1Signature.
 */
public class BriviraECDSASHA1Signature extends BriviraECDSASignature {
	@SuppressWarnings("javadoc")
	public BriviraECDSASHA1Signature() {
		// Hash type 2 is passed up unchanged.
		super(Util.SHA1_TYPE);
	}
}
