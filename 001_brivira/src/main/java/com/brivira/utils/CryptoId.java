package com.brivira.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out operation ids that tie together the log lines of one cipher, digest or signature
 * operation.
 */
public final class CryptoId {
	private static final AtomicInteger counter = new AtomicInteger();

	private CryptoId() {
	}

	/**
	 * Returns a new id on every call, also across threads.
	 */
	public static int getId() {
		return counter.incrementAndGet();
	}
}
