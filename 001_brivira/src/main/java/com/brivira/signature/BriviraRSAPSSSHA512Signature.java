package com.brivira.signature;

/**
 * The Class BriviraRSAPSSSHA512Signature.
 */
public class BriviraRSAPSSSHA512Signature extends BriviraRSAPSSSignature {
	@SuppressWarnings("ansijavadoc")
	public BriviraRSAPSSSHA512Signature() {
		super(5);
	}
}
