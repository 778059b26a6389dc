package com.brivira.signature;

/**
 * The Class BriviraECDSASHA384Signature.
 */
public class BriviraECDSASHA384Signature extends BriviraECDSASignature {
	@SuppressWarnings("javadoc")
	public BriviraECDSASHA384Signature() {
		// Compression type 4 is passed up unchanged.
		super(4);
	}
}
