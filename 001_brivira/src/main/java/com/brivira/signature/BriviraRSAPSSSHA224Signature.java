/*
 * Selects RSA-PSS signing with the SHA-224 hash type; everything else comes from the PSS base.
 */
package com.brivira.signature;

import com.brivira.cfm2.Util;

/**
 * The Class BriviraRSAPSSSHA224Signature.
 */
public class BriviraRSAPSSSHA224Signature extends BriviraRSAPSSSignature {
	@SuppressWarnings("ansijavadoc")
	public BriviraRSAPSSSHA224Signature() {
		super(Util.SHA224_TYPE);
	}
}
