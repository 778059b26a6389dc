package com.brivira.asn1;

import java.util.List;

/**
 * DER SEQUENCE: its elements in order, each one a tag object or, for other element types, the
 * element's encoding (see Parser).
 */
public class SequenceTag {
	private final List<Object> elements;

	SequenceTag(List<Object> elements) {
		this.elements = elements;
	}

	public Object elementAt(int index) {
		return elements.get(index);
	}

	public int size() {
		return elements.size();
	}
}
