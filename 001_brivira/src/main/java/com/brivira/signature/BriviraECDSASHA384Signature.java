package com.brivira.signature;

import com.brivira.cfm2.Util;

/**
 * The Class BriviraECDSASHA384Signature.
 */
public class BriviraECDSASHA384Signature extends BriviraECDSASignature {
	@SuppressWarnings("javadoc")
	public BriviraECDSASHA384Signature() {
		// Hash type 4 is passed up unchanged.
		super(Util.SHA384_TYPE);
	}
}
