package com.brivira.signature;

/**
 * The Class BriviraECDSASHA1Signature.
 */
public class BriviraECDSASHA1Signature extends BriviraECDSASignature {
	@SuppressWarnings("javadoc")
	public BriviraECDSASHA1Signature() {
		// Compression type 2 is passed up unchanged.
		super(2);
	}
}
