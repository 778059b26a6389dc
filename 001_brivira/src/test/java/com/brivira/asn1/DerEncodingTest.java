package com.brivira.asn1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivira.cfm2.Util;
import com.brivira.key.BriviraRSAKey;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.Test;

/**
 * The DER forms the provider builds and reads: X.509 keys, PKCS#8 EC keys and ECDSA signatures.
 */
class DerEncodingTest {

	private static Object parse(byte[] der, boolean strict) throws BriviraParserException {
		return new Parser(strict).parse(ByteBuffer.wrap(der), der.length);
	}

	@Test
	void rsaPublicKeyEncodesAsX509AndParsesBack() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		RSAPublicKey pub = (RSAPublicKey) g.generateKeyPair().getPublic();

		byte[] spki = Encoder.encodeSequence(
				Encoder.encodeSequence(Encoder.encodeOid(BriviraRSAKey.getRsaOid()), Encoder.encodeNull()),
				Encoder.encodeBitstring(Encoder.encodeSequence(Encoder.encodeBigInteger(pub.getModulus()),
						Encoder.encodeBigInteger(pub.getPublicExponent()))));
		assertArrayEquals(pub.getEncoded(), spki);

		RSAPublicKeySpec spec = Util.convertX509ToRSAPublicKeySpec(new X509EncodedKeySpec(spki));
		assertEquals(pub.getModulus(), spec.getModulus());
		assertEquals(pub.getPublicExponent(), spec.getPublicExponent());
	}

	@Test
	void ecdsaSignatureAndPkcs8ScalarRoundTrip() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		g.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair kp = g.generateKeyPair();
		Signature signer = Signature.getInstance("SHA256withECDSA");
		signer.initSign(kp.getPrivate());
		byte[] sig = signer.sign();

		ByteBuffer buf = ByteBuffer.wrap(sig);
		SequenceTag seq = (SequenceTag) new Parser(true).parse(buf, sig.length);
		BigInteger r = ((IntegerTag) seq.elementAt(0)).getValue();
		BigInteger s = ((IntegerTag) seq.elementAt(1)).getValue();
		assertTrue(!buf.hasRemaining() && seq.size() == 2);
		assertArrayEquals(sig, Encoder.encodeSequence(Encoder.encodePositiveBigInteger(r),
				Encoder.encodePositiveBigInteger(s)));

		// A top bit set in r needs a leading zero to stay positive.
		BigInteger high = BigInteger.ONE.shiftLeft(255);
		byte[] highSig = Encoder.encodeSequence(Encoder.encodePositiveBigInteger(high),
				Encoder.encodePositiveBigInteger(BigInteger.ONE));
		assertEquals(high, ((IntegerTag) ((SequenceTag) parse(highSig, true)).elementAt(0)).getValue());

		// PKCS#8: the third element is an OCTET STRING holding an ECPrivateKey whose second element
		// is the scalar, as read by BriviraECPrivateKey.getS.
		SequenceTag p8 = (SequenceTag) parse(kp.getPrivate().getEncoded(), false);
		SequenceTag ecKey = (SequenceTag) ((OctetStringTag) p8.elementAt(2)).elementAt(0);
		assertEquals(((ECPrivateKey) kp.getPrivate()).getS(),
				new BigInteger(1, ((OctetStringTag) ecKey.elementAt(1)).getContents()));
	}

	@Test
	void malformedInputIsRefused() throws Exception {
		byte[] longLength = { 0x30, (byte) 0x81, 0x06, 0x02, 0x01, 0x01, 0x02, 0x01, 0x02 };
		byte[] paddedInteger = { 0x30, 0x07, 0x02, 0x02, 0x00, 0x01, 0x02, 0x01, 0x02 };
		assertThrows(BriviraParserException.class, () -> parse(longLength, true));
		assertThrows(BriviraParserException.class, () -> parse(paddedInteger, true));
		assertEquals(2, ((SequenceTag) parse(longLength, false)).size());

		assertThrows(BriviraParserException.class, () -> parse(new byte[] { 0x30, 0x07, 0x02, 0x01, 0x01 }, false));
		assertThrows(BriviraParserException.class,
				() -> parse(new byte[] { 0x30, (byte) 0x80, 0x02, 0x01, 0x01, 0x00, 0x00 }, false));

		// A BIT STRING holding plain data parses; only asking for an inner element fails.
		BitstringTag point = (BitstringTag) parse(Encoder.encodeBitstring(new byte[] { 0x04, 0x05, 0x06 }), true);
		assertThrows(BriviraParserException.class, () -> point.elementAt(0));
	}
}
