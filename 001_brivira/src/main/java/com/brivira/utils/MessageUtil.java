package com.brivira.utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provider information and error texts, read from messages.properties next to this class. Error
 * texts are MessageFormat patterns filled with the caller's arguments.
 */
public final class MessageUtil {
	private static final Logger logger = LogManager.getLogger("MessageUtil");
	private static final Properties messages = new Properties();

	static {
		try (InputStream in = MessageUtil.class.getResourceAsStream("messages.properties")) {
			if (in == null) {
				logger.error("messages.properties not found; message keys are shown instead");
			} else {
				messages.load(in);
			}
		} catch (IOException e) {
			logger.catching(e);
		}
	}

	private MessageUtil() {
	}

	/**
	 * Provider information: PROVIDER_NAME, PROVIDER_VERSION or PRODUCT. An unknown key is
	 * returned as is.
	 */
	public static String getInfo(String key) {
		return messages.getProperty(key, key);
	}

	/**
	 * The error text for key with args filled in. An unknown key is returned as is, followed by
	 * the arguments.
	 */
	public static String getError(String key, Object... args) {
		String pattern = messages.getProperty(key);
		if (pattern == null) {
			StringBuilder sb = new StringBuilder(key);
			for (Object arg : args) {
				sb.append(' ').append(arg);
			}
			return sb.toString();
		}
		return MessageFormat.format(pattern, args);
	}

	/**
	 * Writes data as hex at trace level. Callers pass key material too, so nothing is written
	 * above trace.
	 */
	public static void dumpBytes(String label, byte[] data) {
		if (!logger.isTraceEnabled()) {
			return;
		}
		if (data == null) {
			logger.trace("{}: null", label);
			return;
		}
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(String.format("%02x", b));
		}
		logger.trace("{} ({} bytes): {}", label, data.length, sb);
	}
}
