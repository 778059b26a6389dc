/*
 * Base for RSA keys behind a handle, storing the modulus and deriving the key size from it.
 * getModulus reads the stored field without contacting the device.
 */
package com.brivira.key;

import com.brivira.utils.SizeUtil;

import java.math.BigInteger;
import java.security.interfaces.RSAKey;

@Deprecated
public abstract class BriviraRSAKey extends BriviraKey implements RSAKey
{
	@Deprecated
	private static final byte[]				RSA_OID					= new byte[] { 0x2a, (byte) 0x86,
			(byte) 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01 };
	private static final long	serialVersionUID	= 1L;
	private BigInteger			modulus;

	public BriviraRSAKey (BigInteger modulus, long handle, String label, boolean extractable,
			boolean persistent)
	{
		// The parent size comes from the modulus bit length passed through SizeUtil.roundup with
		// 8.
		super(SizeUtil.roundup(modulus.bitLength(), 8), handle, label, extractable, persistent, "RSA");
		this.setModulus(modulus);
	}

	@Override
	public String getAlgorithm ()
	{
		return "RSA";
	}

	@Override
	public BigInteger getModulus ()
	{
		return this.modulus;
	}

	public void setModulus (BigInteger bi)
	{
		this.modulus = bi;
	}

	@Deprecated
	public static byte[] getRsaOid ()
	{
		return RSA_OID.clone();
	}
}
