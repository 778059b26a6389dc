package com.brivira.signature;

/**
 * The Class BriviraRSAPSSSHA256Signature.
 */
public class BriviraRSAPSSSHA256Signature extends BriviraRSAPSSSignature {
	@SuppressWarnings("ansijavadoc")
	public BriviraRSAPSSSHA256Signature() {
		super(3);
	}
}
