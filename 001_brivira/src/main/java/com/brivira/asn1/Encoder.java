package com.brivira.asn1;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * Builds DER elements. Every method returns a complete tag-length-value encoding with a
 * definite length: one length byte below 128, otherwise 0x81, 0x82, ... followed by the length.
 */
public final class Encoder {
	static final int SEQUENCE = 0x30;
	static final int INTEGER = 0x02;
	static final int BIT_STRING = 0x03;
	static final int OCTET_STRING = 0x04;
	static final int NULL = 0x05;
	static final int OBJECT_ID = 0x06;

	private Encoder() {
	}

	/**
	 * SEQUENCE of already encoded elements, in the given order.
	 */
	public static byte[] encodeSequence(byte[]... encodedElements) {
		return encode(SEQUENCE, null, encodedElements);
	}

	/**
	 * INTEGER in minimal two's-complement form, so negative values stay negative.
	 */
	public static byte[] encodeBigInteger(BigInteger value) {
		return encode(INTEGER, null, value.toByteArray());
	}

	/**
	 * INTEGER of a value that must not be negative; a 0x00 byte is kept in front when the top bit
	 * is set, so the value reads back as positive.
	 */
	public static byte[] encodePositiveBigInteger(BigInteger value) {
		if (value.signum() < 0) {
			throw new IllegalArgumentException("Negative value for a positive INTEGER");
		}
		return encodeBigInteger(value);
	}

	/**
	 * OBJECT IDENTIFIER from its raw content octets, e.g. 2a 86 48 86 f7 0d 01 01 01 for RSA.
	 */
	public static byte[] encodeOid(byte[] contentOctets) {
		return encode(OBJECT_ID, null, contentOctets);
	}

	public static byte[] encodeNull() {
		return new byte[] { NULL, 0x00 };
	}

	/**
	 * OCTET STRING whose content is the parts joined together, nothing else added.
	 */
	public static byte[] encodeOctectString(byte[]... parts) {
		return encode(OCTET_STRING, null, parts);
	}

	/**
	 * BIT STRING whose content is an unused-bits octet of 0 followed by the parts joined together.
	 */
	public static byte[] encodeBitstring(byte[]... parts) {
		return encode(BIT_STRING, new byte[] { 0x00 }, parts);
	}

	private static byte[] encode(int tag, byte[] prefix, byte[]... parts) {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		if (prefix != null) {
			content.writeBytes(prefix);
		}
		for (byte[] part : parts) {
			content.writeBytes(part);
		}
		int length = content.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream(length + 6);
		out.write(tag);
		if (length < 0x80) {
			out.write(length);
		} else {
			int count = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
			out.write(0x80 | count);
			for (int i = count - 1; i >= 0; i--) {
				out.write(length >>> (8 * i));
			}
		}
		out.writeBytes(content.toByteArray());
		return out.toByteArray();
	}
}
