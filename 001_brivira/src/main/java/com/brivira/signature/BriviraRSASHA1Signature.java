package com.brivira.signature;

/**
 * The Class BriviraRSASHA1Signature.
 */
public class BriviraRSASHA1Signature extends BriviraRSASignature {
	@SuppressWarnings("ansijavadoc")
	public BriviraRSASHA1Signature() {
		// Compression type 2 is passed up unchanged.
		super(2);
	}
}
