/*
 * Selects RSA-PSS signing with the SHA-384 hash type; everything else comes from the PSS base.
 */
package com.brivira.signature;

import com.brivira.cfm2.Util;

/**
 * The Class BriviraRSAPSSSHA384Signature.
 */
public class BriviraRSAPSSSHA384Signature extends BriviraRSAPSSSignature {
	@SuppressWarnings("ansijavadoc")
	public BriviraRSAPSSSHA384Signature() {
		super(Util.SHA384_TYPE);
	}
}
