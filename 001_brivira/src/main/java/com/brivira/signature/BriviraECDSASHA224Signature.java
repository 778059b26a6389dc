package com.brivira.signature;

/**
 * The Class BriviraECDSASHA224Signature.
 */
public class BriviraECDSASHA224Signature extends BriviraECDSASignature {
	@SuppressWarnings("javadoc")
	public BriviraECDSASHA224Signature() {
		// Compression type 6 is passed up unchanged.
		super(6);
	}
}
