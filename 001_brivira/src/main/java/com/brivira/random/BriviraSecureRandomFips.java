package com.brivira.random;

/**
 * The Class BriviraSecureRandomFips.
 */
public class BriviraSecureRandomFips extends BriviraSecureRandom {
	/**
	 * 100 * 80 = 8000 bytes per request.
	 */
	private static final int MAX_SUPPORTED_MSG_LEN = 100 * 80;
	private static final long serialVersionUID = 1L;

	/**
	 * Instantiates a new brivira secure random fips.
	 */
	public BriviraSecureRandomFips() {
		super(true);
	}

	@Override
	int getMaxSize() {
		return MAX_SUPPORTED_MSG_LEN;
	}
}
