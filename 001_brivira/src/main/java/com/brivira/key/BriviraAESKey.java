/*
 * Wraps an AES secret key that lives behind a numeric handle, taking its size, label and flags
 * either from explicit arguments or from parsed key attributes.
 */
package com.brivira.key;

import javax.crypto.SecretKey;

public class BriviraAESKey extends BriviraKey implements SecretKey
{

	private static final long	serialVersionUID	= 1L;

	public BriviraAESKey (final int bitlength, final long handle, final String label,
			final boolean extractable, final boolean persistent)
	{
		super(bitlength, handle, label, extractable, persistent, "AES");
		super.setSize(bitlength);
	}

	public BriviraAESKey (final long handle, final BriviraKeyAttributes attr)
	{
		// The attribute value length is in bytes, so a 32-byte key reports 256 bits.
		super(attr.getValueSize() * 8, handle, attr.getLabel(), attr.isExtractable(), attr.isPersistent(), "AES");
	}

	@Override
	public String getFormat ()
	{
		return (this.isExtractable()) ? "RAW" : null;
	}
}
