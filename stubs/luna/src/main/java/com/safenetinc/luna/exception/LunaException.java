/*
 * Stand-in for the Luna HSM vendor's LunaException, used to build and test this project without
 * the vendor's jar. It is not the real class: when the vendor jar is on the class path, its class
 * is the one to use at run time.
 */
package com.safenetinc.luna.exception;

/**
 * Error reported by the Luna HSM provider, for example a failed login to a slot. It is unchecked,
 * so it can come out of KeyStore.load.
 */
public class LunaException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public LunaException(String message) {
		super(message);
	}

	public LunaException(String message, Throwable cause) {
		super(message, cause);
	}
}
