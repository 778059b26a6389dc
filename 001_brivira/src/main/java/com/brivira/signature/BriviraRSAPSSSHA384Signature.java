package com.brivira.signature;

/**
 * The Class BriviraRSAPSSSHA384Signature.
 */
public class BriviraRSAPSSSHA384Signature extends BriviraRSAPSSSignature {
	@SuppressWarnings("ansijavadoc")
	public BriviraRSAPSSSHA384Signature() {
		super(4);
	}
}
