package com.brivira.signature;

/**
 * The Class BriviraRSASHA256Signature.
 */
public class BriviraRSASHA256Signature extends BriviraRSASignature {
	@SuppressWarnings("ansijavadoc")
	public BriviraRSASHA256Signature() {
		// Compression type 3 is passed up unchanged.
		super(3);
	}
}
