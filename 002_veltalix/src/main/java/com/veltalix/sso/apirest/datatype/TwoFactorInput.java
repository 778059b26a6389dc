/*
 * Holds a two-factor code and a requested TwoFactorExpiration as a plain mutable pair, with no
 * validation of either value.
 */
package com.veltalix.sso.apirest.datatype;

import com.veltalix.proto.Authentication;

/**
 * Collects the 2FA desired input, as sent by the webserver 
 */
public class TwoFactorInput {
	private String twoFactorCode;
	private Authentication.TwoFactorExpiration desiredExpiration;

	public TwoFactorInput(String twoFactorCode, Authentication.TwoFactorExpiration desiredExpiration) {
		// Calls Object's constructor, which does nothing more than the implicit call would.
		super();
		this.twoFactorCode = twoFactorCode;
		this.desiredExpiration = desiredExpiration;
	}

	public String getTwoFactorCode() {
		return twoFactorCode;
	}

	public void setTwoFactorCode(String twoFactorCode) {
		this.twoFactorCode = twoFactorCode;
	}

	public Authentication.TwoFactorExpiration getDesiredExpiration() {
		return desiredExpiration;
	}

	public void setDesiredExpiration(Authentication.TwoFactorExpiration desiredExpiration) {
		this.desiredExpiration = desiredExpiration;
	}	
}
