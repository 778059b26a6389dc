package com.brivira.asn1;

import java.util.List;

/**
 * DER OCTET STRING. Its content may itself be DER (as in PKCS#8); that is parsed only when an
 * element is asked for, so strings holding plain data parse fine.
 */
public class OctetStringTag {
	private final byte[] contents;
	private final Parser parser;
	private List<Object> elements;

	OctetStringTag(byte[] contents, Parser parser) {
		this.contents = contents;
		this.parser = parser;
	}

	public byte[] getContents() {
		return contents.clone();
	}

	/**
	 * The element at index among the DER elements encoded in the content.
	 */
	public Object elementAt(int index) throws BriviraParserException {
		if (elements == null) {
			elements = parser.parseAll(contents, 0);
		}
		return elements.get(index);
	}
}
