package com.brivira.signature;

/**
 * The Class BriviraRSASHA384Signature.
 */
public class BriviraRSASHA384Signature extends BriviraRSASignature {
	@SuppressWarnings("ansijavadoc")
	public BriviraRSASHA384Signature() {
		// Compression type 4 is passed up unchanged.
		super(4);
	}

}
