/*
 * Elliptic-curve public key that exports the raw point through the parent and re-encodes it as an
 * X.509 DER structure. That structure is an algorithm sequence of two OIDs plus a bit string with
 * the uncompressed point. getW relies on that export to set the cached point.
 */
package com.brivira.key;

import com.brivira.asn1.Encoder;
import com.brivira.utils.MessageUtil;
import com.brivira.utils.SizeUtil;

import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Elliptic curve public key backed by a key handle.
 *
 */
public class BriviraECPublicKey extends BriviraECKey implements ECPublicKey
{
	private static final long	serialVersionUID	= 1L;
	private final static Logger	logger = LogManager.getLogger("BriviraECPublicKey");
	private transient ECPoint		w;		// public point w

	public BriviraECPublicKey (final long handle, final BriviraKeyAttributes attr)
	{
		super(handle, attr.getModulusBits(), attr.getLabel(), attr.isExtractable(), attr.isPersistent());
	}

	@Override
	public String getFormat ()
	{
		return "X.509";
	}

	@Override
	public byte[] getEncoded ()
	{
		byte[] ecData = super.getEncoded();	// one prefix byte followed by x and y
		if (ecData == null)
			return null;

		// The raw export must be one prefix byte plus x and y at full width, so a 32-byte curve
		// needs 65 bytes; any other length throws.
		int curveByteSize = getCurvePrimeBytes(getCurveCId());
		if (ecData.length != (curveByteSize * 2) + 1) {
			MessageUtil.dumpBytes("BUG: INVALID_EC_KEY", ecData);
			throw new RuntimeException("BUG: Got wrong encoding for BriviraECPublicKey: expected " 
					+ ((curveByteSize * 2) + 1) + " bytes got " + ecData.length);
		}
		// Drops the prefix byte, then splits the rest evenly; for 65 input bytes x is bytes 0 to
		// 31 and y is bytes 32 to 63 of the remainder.
		ecData = Arrays.copyOfRange(ecData, 1, ecData.length);
		byte[] xD = Arrays.copyOfRange(ecData, 0, curveByteSize);
		byte[] yD = Arrays.copyOfRange(ecData, curveByteSize, ecData.length);

		BigInteger x = new BigInteger(1, xD);
		BigInteger y = new BigInteger(1, yD);
		w = new ECPoint(x, y);
		
		// Rebuilds the point with a 0x04 prefix and pads or trims each coordinate to the curve
		// width, so a leading-zero coordinate still occupies 32 bytes on a 32-byte curve.
		return Encoder.encodeSequence(
				Encoder.encodeSequence(
						Encoder.encodeOid(getEcPublicKeyOid()),
						Encoder.encodeOid(getCurveOID())
						),
				Encoder.encodeBitstring(
						new byte[] { 0x04 },
						SizeUtil.exactBytes(SizeUtil.bigIntToRawBytes(x), curveByteSize),
						SizeUtil.exactBytes(SizeUtil.bigIntToRawBytes(y), curveByteSize)));
	}

	/**
	 * Because w is transient and only set by getEncoded, it stays null here if the key is not
	 * extractable and no earlier export set it.
	 */
	@Override
	public ECPoint getW ()
	{
		// getEncoded() fills in the public point.
		getEncoded();
		return this.w;
	}
}
