package com.brivira.signature;

/**
 * The Class BriviraRSASHA512Signature.
 */
public class BriviraRSASHA512Signature extends BriviraRSASignature {
	@SuppressWarnings("ansijavadoc")
	public BriviraRSASHA512Signature() {
		// Compression type 5 is passed up unchanged.
		super(5);
	}

}
