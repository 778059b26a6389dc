package com.brivira.signature;

/**
 * The Class BriviraECDSASHA512Signature.
 */
public class BriviraECDSASHA512Signature extends BriviraECDSASignature {
	@SuppressWarnings("javadoc")
	public BriviraECDSASHA512Signature() {
		// Compression type 5 is passed up unchanged.
		super(5);
	}
}
