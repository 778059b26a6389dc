package com.brivira.key;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

/**
 * RSA public key backed by a key handle. getEncoded exports the key from the HSM as X.509
 * SubjectPublicKeyInfo.
 */
public class BriviraRSAPublicKey extends BriviraRSAKey implements RSAPublicKey
{
	private static final long	serialVersionUID	= 1L;
	private BigInteger			publicExponent;

	public BriviraRSAPublicKey (final long handle, final BriviraKeyAttributes attr)
	{
		// Requires the modulus and public exponent attributes.
		super(attr.getModulus(), handle, attr.getLabel(), attr.isExtractable(), attr.isPersistent());
		this.publicExponent = attr.getPublicExponent();
	}

	@Override
	public String getFormat ()
	{
		return "X.509";
	}

	@Override
	public BigInteger getPublicExponent ()
	{
		return this.publicExponent;
	}
}
