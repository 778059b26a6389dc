/*
 * Wraps a triple-DES secret key behind a numeric handle; its size is fixed at 192 bits whatever
 * the attributes hold, and RAW format is reported only when the key is extractable.
 */
package com.brivira.key;

import javax.crypto.SecretKey;

public class BriviraDES3Key extends BriviraKey implements SecretKey
{
	private static final long	serialVersionUID	= 1L;

	public BriviraDES3Key (final long handle, final String label, final boolean extractable,
			final boolean persistent)
	{
		super(192, handle, label, extractable, persistent, "DESede");
		super.setSize(192);
	}

	public BriviraDES3Key (final long handle, final BriviraKeyAttributes attr)
	{
		super(192, handle, attr.getLabel(), attr.isExtractable(), attr.isPersistent(), "DESede");
	}

	@Override
	public String getFormat ()
	{
		return (this.isExtractable()) ? "RAW" : null;
	}
}
