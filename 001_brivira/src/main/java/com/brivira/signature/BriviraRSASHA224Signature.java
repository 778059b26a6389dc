package com.brivira.signature;

/**
 * The Class BriviraRSASHA224Signature.
 */
public class BriviraRSASHA224Signature extends BriviraRSASignature {
	@SuppressWarnings("ansijavadoc")
	public BriviraRSASHA224Signature() {
		// Compression type 6 is passed up unchanged.
		super(6);
	}

}
