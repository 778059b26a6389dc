package com.brivira.asn1;

/**
 * Thrown for DER input that cannot be parsed or does not have the expected structure.
 */
public class BriviraParserException extends Exception {
	private static final long serialVersionUID = 1L;

	public BriviraParserException(String message) {
		super(message);
	}

	public BriviraParserException(Throwable cause) {
		super(cause);
	}
}
