/*
 * Helpers that turn a throwable's stack trace into text and that log errors or banner notices
 * through one log4j logger.
 */
package com.veltalix.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExceptionUtil {
	private static final Logger logger = LogManager.getLogger();
	Object inMemoryLogger = null;
	String logServiceId = "AEDA";

	/**
	 * Prints the trace into an in-memory writer and returns its text; closing the writers is
	 * declared to throw IOException, which the empty-string fallback covers.
	 */
	public static String stacktraceToString(Throwable ex) {
		try {
			try (StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw)) {

				ex.printStackTrace(pw);
				return sw.toString(); // stack trace as a string

			}
		} catch (IOException ioEx) {
			return "";
		}
	}

	/**
	 * With a throwable, logs at error level with its message and stack trace. Without one, logs
	 * only at debug, attaching a fresh Exception so the trace shows where handleError was called.
	 */
	public static void handleError(String msg, long serviceId, Throwable ex) {
		if (ex != null) {
			logger.error(msg + ": {}", ex.getMessage(), ex);
			return;
		}

		if (logger.isDebugEnabled()) {
			Exception tempEx = new Exception(msg);
			logger.debug(msg, tempEx);
		}
	}

    public static void importantMessage(String message) {
        logger.info("\n*********************************************************\n  " + message
                + "\n*********************************************************\n");
    }
}
