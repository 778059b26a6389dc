package com.brivira.asn1;

import java.util.List;

/**
 * DER BIT STRING. The content after the unused-bits octet may itself be DER (as in
 * SubjectPublicKeyInfo); that is parsed only when an element is asked for.
 */
public class BitstringTag {
	private final byte[] contents;
	private final Parser parser;
	private List<Object> elements;

	BitstringTag(byte[] contents, Parser parser) {
		this.contents = contents;
		this.parser = parser;
	}

	/**
	 * The raw content including the leading unused-bits octet, e.g. 00 04 X Y for an EC point.
	 */
	public byte[] getContents() {
		return contents.clone();
	}

	/**
	 * The element at index among the DER elements encoded after the unused-bits octet.
	 */
	public Object elementAt(int index) throws BriviraParserException {
		if (elements == null) {
			elements = parser.parseAll(contents, 1);
		}
		return elements.get(index);
	}
}
