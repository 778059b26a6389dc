/*
 * Base for elliptic-curve keys behind a handle, keeping one integer curve identifier and mapping
 * it into the other curve encodings that callers need. The stored identifier is resolved through
 * Util into a curve OID (getCurveOID) and a curve index (getCurveCId). From there it resolves to a
 * prime byte size (getCurvePrimeBytes) and to a full java.security ECParameterSpec (getParams).
 * Only three curves are recognised by these switches; other identifiers yield null OIDs, P_INVALID
 * or IllegalArgumentException depending on the method. The static byte constants are handed out
 * only as clones, so callers cannot alter the shared arrays.
 */
package com.brivira.key;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Util;
import com.brivira.key.parameter.BriviraECKeyDomainParameters;

import java.security.interfaces.ECKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.Arrays;

@Deprecated
public abstract class BriviraECKey extends BriviraKey implements ECKey
{
	private static final long		serialVersionUID			= 1L;

	@Deprecated
	private static final byte[]		EC_PUBLIC_KEY_OID		= new byte[] { 0x2A, (byte) 0x86, 0x48,
			(byte) 0xCE, 0x3D, 0x02, 0x01							};

	@Deprecated
	private static final byte[]		EC_CURVE_PRIME256	= new byte[] { 0x2A, (byte) 0x86, 0x48,
			(byte) 0xCE, 0x3D, 0x03, 0x01, 0x07					};

	@Deprecated
	private static final byte[]		EC_CURVE_PRIME384	= new byte[] { 0x2B, (byte) 0x81, 0x04,
			0x00, 0x22												};

	private int						curveId;
	@Deprecated
	public static final int			P_INVALID					= -1;
	@Deprecated
	public static final int				P192 = 0;
	@Deprecated
	public static final int				P224 = 1;
	@Deprecated
	public static final int				P256 = 2;
	@Deprecated
	public static final int				P384 = 3;
	@Deprecated
	public static final int				P521 = 4;

	// Curve NIDs
	@Deprecated
	public static final int			EC_CURVE_ID_X9_62_prime256v1	= 415;
	@Deprecated
	public static final int			EC_CURVE_ID_secp384r1					= 715;

	/**
	 * Passes -1 as the bit length because getSize is overridden to derive the size from the curve
	 * rather than from a stored value.
	 */
	public BriviraECKey (final long handle, final int curveId, final String label,
			boolean extractable, boolean persistent)
	{
		super(-1, handle, label, extractable, persistent, "EC");
		this.setCurveId(curveId);
	}

	@Override
	public String getAlgorithm ()
	{
		return "EC";
	}
	
	@Override
	public ECParameterSpec getParams ()
	{
		return getParams(getCurveOID());
	}
	
	public int getCurveNId ()
	{
		return getCurveId();
	}
	
	/**
	 * Compares the OID bytes by content against the three Util curve OIDs; any other array,
	 * including null, gives P_INVALID.
	 */
	public static int getCurveCId (byte[] oid)
	{
		if (Arrays.equals(oid, Util.getEcCurvePrime256()))
			return P256;
		else if (Arrays.equals(oid, Util.getEcCurvePrime384()))
			return P384;
		else if (Arrays.equals(oid, Util.getEcCurveK256()))
			return Util.Secp256k1;
		else
			return P_INVALID;
	}

	/**
	 * Derived from the curve: a curve with 32-byte primes reports 256 bits, one with 48-byte
	 * primes reports 384.
	 */
	@Override
	public int getSize ()
	{
		return getCurvePrimeBytes() * 8;
	}

	@Deprecated
	public byte[] getEncodedD ()
	{
		return super.getEncoded();
	}
	
	/**
	 * Turns a curve OID into domain parameters through Util and builds the prime-field curve,
	 * generator point, order and cofactor from them; a CFM2Exception from the lookup is rethrown
	 * unchecked, so callers see no checked exception.
	 */
	public static ECParameterSpec getParams (byte[] oid)
	{
		BriviraECKeyDomainParameters params;
		
		int curveId = getCurveCId(oid);
		
		try {
			params = Util.getECKeyDomainParameters(curveId);
		} catch (CFM2Exception e) {
			throw new RuntimeException(e);
		}
		
		return new ECParameterSpec(new EllipticCurve(new ECFieldFp(params.getP()), 
				params.getA(), params.getB(), params.getSeed()),
				new ECPoint(params.getGx(), params.getGy()),
				params.getOrder(),
				params.getH());
	}
	
	/**
	 * Maps the stored curve NID to a fresh copy of its OID so callers cannot modify the Util
	 * arrays; unknown NIDs give null.
	 */
	protected byte[] getCurveOID ()
	{
		switch (this.getCurveId())
		{
			case EC_CURVE_ID_X9_62_prime256v1: 	return Util.getEcCurvePrime256().clone();
			case EC_CURVE_ID_secp384r1: 		return Util.getEcCurvePrime384().clone();
			case Util.EC_CURVE_ID_secp256k1:	return Util.getEcCurveK256().clone();
			default: 							return null;
		}
	}

	/**
	 * Uses Util's lookup, while the static getCurvePrimeBytes(int) below uses its own table that
	 * throws for unsupported curve indexes.
	 */
	public int getCurvePrimeBytes ()
	{
		return Util.getCurvePrimeBytes(getCurveCId());
	}
	
	/**
	 * Converts a curve NID into the curve index used by the size table; the two NID constants
	 * above and Util's secp256k1 NID are the only accepted inputs.
	 */
	@Deprecated
	public static int getCID (int curveNId)
	{
		switch (curveNId)
		{
			case EC_CURVE_ID_X9_62_prime256v1:	return P256;
			case EC_CURVE_ID_secp384r1: 		return P384;
			case Util.EC_CURVE_ID_secp256k1:	return Util.Secp256k1;
			default:
				throw new IllegalArgumentException(
						"BUG: Only Curve sizes of 256 and 384 are currently supported");
		}
	}
	
	/**
	 * P256 and secp256k1 both have 32-byte primes and P384 has 48-byte primes; any other index
	 * throws IllegalArgumentException.
	 */
	@Deprecated
	public static int getCurvePrimeBytes (int curveCId)
	{
		switch (curveCId)
		{
			case P256:
			case Util.Secp256k1:
				return 32;
			case P384:
				return 48;
			default:
				throw new IllegalArgumentException(
						"BUG: Only Curve sizes of 256 and 384 are currently supported");
		}
	}
	
	/**
	 * Converts the stored NID into a curve index through Util; the result feeds the prime-size
	 * lookups.
	 */
	public int getCurveCId ()
	{
		return Util.getECCurveCId(getCurveId());
	}

	private void setCurveId (int curveId)
	{
		this.curveId = curveId;
	}

	public int getCurveId ()
	{
		return curveId;
	}
	
	@Deprecated
	public static byte[] getEcPublicKeyOid ()
	{
		return EC_PUBLIC_KEY_OID.clone();
	}

	@Deprecated
	public static byte[] getEcCurvePrime256 ()
	{
		return EC_CURVE_PRIME256.clone();
	}

	@Deprecated
	public static byte[] getEcCurvePrime384 ()
	{
		return EC_CURVE_PRIME384.clone();
	}
}
