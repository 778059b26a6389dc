package com.brivira.signature;

/**
 * The Class BriviraRSAPSSSHA224Signature.
 */
public class BriviraRSAPSSSHA224Signature extends BriviraRSAPSSSignature {
	@SuppressWarnings("ansijavadoc")
	public BriviraRSAPSSSHA224Signature() {
		super(6);
	}
}
