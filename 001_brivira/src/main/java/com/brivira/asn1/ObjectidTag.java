package com.brivira.asn1;

/**
 * DER OBJECT IDENTIFIER.
 */
public class ObjectidTag {
	private final byte[] id;

	ObjectidTag(byte[] content) {
		this.id = content;
	}

	/**
	 * The raw content octets, e.g. 2a 86 48 ce 3d 03 01 07 for prime256v1.
	 */
	public byte[] getId() {
		return id.clone();
	}
}
