/*
 * Selects RSA-PSS signing with the SHA-512 hash type; everything else comes from the PSS base.
 */
package com.brivira.signature;

import com.brivira.cfm2.Util;

/**
 * The Class BriviraRSAPSSSHA512Signature.
 */
public class BriviraRSAPSSSHA512Signature extends BriviraRSAPSSSignature {
	@SuppressWarnings("ansijavadoc")
	public BriviraRSAPSSSHA512Signature() {
		super(Util.SHA512_TYPE);
	}
}
