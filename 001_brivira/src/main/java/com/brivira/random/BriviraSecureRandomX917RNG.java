/*
 * Selects native random generation with the fips flag off and a per-request limit of 16000 (200 *
 * 80) bytes.
 */
package com.brivira.random;

/**
 * The Class BriviraSecureRandomX917RNG.
 */
public class BriviraSecureRandomX917RNG extends BriviraSecureRandom {
	private static final long serialVersionUID = 1L;
	private static final int MAX_SUPPORTED_MSG_LEN = 200 * 80;

	@SuppressWarnings("javadoc")
	public BriviraSecureRandomX917RNG() {
		super(false);
	}
	@Override
	int getMaxSize() {
		return MAX_SUPPORTED_MSG_LEN;
	}
}
