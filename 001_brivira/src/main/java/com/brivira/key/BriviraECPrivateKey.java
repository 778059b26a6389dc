/*
 * Elliptic-curve private key behind a handle whose private scalar is recovered on demand by
 * exporting the key and parsing the DER bytes. The modulus-bits attribute is passed to the parent
 * as the curve identifier.
 */
package com.brivira.key;

import com.brivira.asn1.BriviraParserException;
import com.brivira.asn1.OctetStringTag;
import com.brivira.asn1.Parser;
import com.brivira.asn1.SequenceTag;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.interfaces.ECPrivateKey;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;

public class BriviraECPrivateKey extends BriviraECKey implements ECPrivateKey
{
	private static Logger	logger					= (Logger) LogManager.getLogger("BriviraECPrivateKey");
	private static final long	serialVersionUID	= 1L;
	private BigInteger			s;															// private value

	public BriviraECPrivateKey (final long handle, final BriviraKeyAttributes attr)
	{
		super(handle, attr.getModulusBits(), attr.getLabel(), attr.isExtractable(), attr.isPersistent());
	}

	@Override
	public String getFormat ()
	{
		return (this.isExtractable()) ? "PKCS#8" : null;
	}

	/**
	 * Returns null for non-extractable keys, because the parent export then yields null; on a
	 * parse failure it logs the error and returns zero instead of throwing.
	 */
	@Override
	public BigInteger getS ()
	{
		try {
			byte[] privateKeyBytes = super.getEncoded();			// Private key encoded as ASN.1 DER

			if (privateKeyBytes == null)
				return null;

			Parser parser = new Parser();
			SequenceTag seqBlob = (SequenceTag) parser.parse(ByteBuffer.wrap(privateKeyBytes),
			                                                 privateKeyBytes.length);
			// Walks a fixed path: the third element of the outer sequence is an octet string
			// wrapping a sequence whose second element holds the scalar bytes, read as an unsigned
			// big-endian integer.
			OctetStringTag privateKeyOctets = (OctetStringTag) seqBlob.elementAt(2);
			SequenceTag ellipticKeyBlob = (SequenceTag) privateKeyOctets.elementAt(0);
			OctetStringTag s_octet = (OctetStringTag) ellipticKeyBlob.elementAt(1);
			return new BigInteger(1, s_octet.getContents());
		} catch (BriviraParserException e) {
			logger.catching(e);
			return new BigInteger("0");
		}
	}

}
