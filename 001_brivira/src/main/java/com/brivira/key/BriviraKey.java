/*
 * Common base for handle-backed keys, holding the handle, label, algorithm name, bit size and the
 * extractable and persistent flags set at construction. getEncoded exports key bytes through Util
 * only for extractable keys, and subclasses build their formats and component getters on top of
 * that export.
 */
package com.brivira.key;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Util;

import java.security.Key;
import java.util.Arrays;

import javax.crypto.BadPaddingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BriviraKey implements Key
{
	private final static Logger	logger = LogManager.getLogger("BriviraKey");
	private static final long	serialVersionUID	= 1L;
	/**
	 * These numeric codes match the key-type values in BriviraKeyAttributes: 16, 21 and 31 there
	 * appear as 0x10, 0x15 and 0x1F.
	 */
	@Deprecated
	public static final int KEY_TYPE_RSA = 0;
	@Deprecated
	public static final int KEY_TYPE_ECDSA = 3;
	@Deprecated
	public static final int KEY_TYPE_EC = 3;
	@Deprecated
	public static final int KEY_TYPE_GENERIC_SECRET = 16;
	@Deprecated
	public static final int KEY_TYPE_DES3 = 21;
	@Deprecated
	public static final int KEY_TYPE_AES = 31;
	private int					bitlength;

	private long							handle;
	private boolean								extractable;
	private boolean								persistent;
	private String								algorithm;
	private String								label;
	private byte[]									keyBytes;

	protected BriviraKey (int bitlength, long handle, String label, boolean extractable,
			boolean persistent, String algorithm)
	{
		this.handle = handle;
		this.label = label;
		this.extractable = extractable;
		this.persistent = persistent;
		this.algorithm = algorithm;
		this.bitlength = bitlength;
	}

	@Override
	public String getAlgorithm ()
	{
		return this.algorithm;
	}

	public long getHandle ()
	{
		return this.handle;
	}

	public String getLabel ()
	{
		return this.label;
	}

	public boolean isExtractable ()
	{
		return this.extractable;
	}

	public boolean isPersistent ()
	{
		return this.persistent;
	}

	/**
	 * Returns null for non-extractable keys, when Util returns null, and when either export
	 * exception is caught and logged.
	 */
	@Override
	public byte[] getEncoded ()
	{
		if (this.extractable)
		{
			byte[] keyBytes = null;
			try
			{
				keyBytes = Util.exportKey(this);

				if (keyBytes == null)
				{
					return null;
				}
				// The clone is taken before the finally block zeroes the exported array, so the
				// caller gets intact bytes while the Util copy is wiped.
				return keyBytes.clone();
			} catch (CFM2Exception e) {
				logger.catching(e);
			} catch (BadPaddingException e) {
				logger.catching(e);
				return null;
			} finally 
			{
				// Wipe the exported copy; only the clone leaves this method.
				if (keyBytes != null) {
					Arrays.fill(keyBytes, (byte) 0);
					keyBytes = null;
				}
			}
			
		}
		else
		{
			return null;
		}
		// Reached after a CFM2Exception, which is only logged in its catch block.
		return null;
	}

	/**
	 * The flag can only be switched on here, never cleared.
	 */
	public void setPersistent ()
	{
		this.persistent = true;
	}

	public int getSize ()
	{
		return this.bitlength;
	}

	public void setSize (int bitlength)
	{
		this.bitlength = bitlength;
	}
}
