/*
 * Provides a SecureRandom engine whose bytes come from the native Util.secureRandom call. The
 * subclass chooses the fips flag and supplies a per-request size limit through getMaxSize. Seed
 * generation reuses the same random-byte path, and setting a seed is not supported.
 */
package com.brivira.random;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Util;
import com.brivira.utils.SizeUtil;

import java.security.SecureRandomSpi;

/**
 * The Class BriviraSecureRandom.
 */
public abstract class BriviraSecureRandom extends SecureRandomSpi {
	private static final long serialVersionUID = 1L;

	/**
	 * Get the maximum supported library input size.
	 * 
	 * @return size in bytes
	 */
	abstract int getMaxSize();

	/**
	 * Default constructor, fips is off.
	 * 
	 */
	public BriviraSecureRandom() {
	}

	/**
	 * Passed unchanged to every native random call; false unless the protected constructor sets
	 * it.
	 */
	private boolean fips;
	
	/**
	 * Constructor.
	 * 
	 * @param fips
	 *            use fips
	 */
	protected BriviraSecureRandom(final boolean fips) {
		this.fips = fips;
	}
	@Override
	@SuppressWarnings("javadoc")
	protected void engineNextBytes(final byte[] bytes) {
		// The requested length is checked by SizeUtil against getMaxSize before the native call
		// runs.
		SizeUtil.checkInputSize(getClass().getName(), bytes.length,
				getMaxSize());
		try {
			Util.secureRandom(fips, bytes);
		} catch (CFM2Exception e) {
			throw new RuntimeException("exception in native code", e);
		}
	}

	@Override
	@SuppressWarnings("javadoc")
	protected byte[] engineGenerateSeed(final int numBytes) {
		// Seeds are ordinary random bytes, so numBytes is subject to the same getMaxSize limit.
		byte[] bytes = new byte[numBytes];
		engineNextBytes(bytes);
		return bytes;
	}

	@Override
	@SuppressWarnings("javadoc")
	protected void engineSetSeed(final byte[] seed) {
		throw new UnsupportedOperationException();
	}
}
