package com.brivira.signature;

import com.brivira.cfm2.Util;

/**
 * The Class BriviraECDSASHA512Signature.
 */
public class BriviraECDSASHA512Signature extends BriviraECDSASignature {
	@SuppressWarnings("javadoc")
	public BriviraECDSASHA512Signature() {
		// Hash type 5 is passed up unchanged.
		super(Util.SHA512_TYPE);
	}
}
