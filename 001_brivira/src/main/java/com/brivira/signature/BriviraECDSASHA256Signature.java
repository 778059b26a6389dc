package com.brivira.signature;

/**
 * The Class BriviraECDSASHA256Signature.
 */
public class BriviraECDSASHA256Signature extends BriviraECDSASignature {
	@SuppressWarnings("javadoc")
	public BriviraECDSASHA256Signature() {
		// Compression type 3 is passed up unchanged.
		super(3);
	}
}
