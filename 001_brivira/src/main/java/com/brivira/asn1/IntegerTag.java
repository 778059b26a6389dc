package com.brivira.asn1;

import java.math.BigInteger;

/**
 * DER INTEGER.
 */
public class IntegerTag {
	private final BigInteger value;

	IntegerTag(byte[] content) {
		this.value = new BigInteger(content);
	}

	/**
	 * The signed (two's-complement) value.
	 */
	public BigInteger getValue() {
		return value;
	}
}
