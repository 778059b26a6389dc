/*
 * Selects RSA-PSS signing with the SHA-1 hash type; everything else comes from the PSS base.
 */
package com.brivira.signature;

import com.brivira.cfm2.Util;

/**
 * The Class BriviraRSAPSSSHA1Signature.
 */
public class BriviraRSAPSSSHA1Signature extends BriviraRSAPSSSignature {
	@SuppressWarnings("javadoc")
	public BriviraRSAPSSSHA1Signature() {
		super(Util.SHA1_TYPE);
	}

}
