package com.brivira.signature;

import com.brivira.cfm2.Util;

/**
 * The Class BriviraECDSASHA224Signature.
 */
public class BriviraECDSASHA224Signature extends BriviraECDSASignature {
	@SuppressWarnings("javadoc")
	public BriviraECDSASHA224Signature() {
		// Hash type 6 is passed up unchanged.
		super(Util.SHA224_TYPE);
	}
}
