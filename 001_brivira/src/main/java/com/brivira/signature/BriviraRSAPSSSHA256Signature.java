/*
 * Selects RSA-PSS signing with the SHA-256 hash type; everything else comes from the PSS base.
 */
package com.brivira.signature;

import com.brivira.cfm2.Util;

/**
 * The Class BriviraRSAPSSSHA256Signature.
 */
public class BriviraRSAPSSSHA256Signature extends BriviraRSAPSSSignature {
	@SuppressWarnings("ansijavadoc")
	public BriviraRSAPSSSHA256Signature() {
		super(Util.SHA256_TYPE);
	}
}
