package com.brivira.signature;

/**
 * The Class BriviraRSAPSSSHA1Signature.
 */
public class BriviraRSAPSSSHA1Signature extends BriviraRSAPSSSignature {
	@SuppressWarnings("javadoc")
	public BriviraRSAPSSSHA1Signature() {
		super(2);
	}

}
