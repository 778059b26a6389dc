package com.brivira.provider;

import com.brivira.cfm2.BindingLoader;
import com.brivira.utils.MessageUtil;

import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class BriviraProvider.
 */
public final class BriviraProvider extends Provider {
	private static final Logger logger = LogManager
			.getLogger(BriviraProvider.class.getSimpleName());
	private static final long serialVersionUID = 1L;

	static {
		// load the native bindings
		BindingLoader.loadNative();
	}
	
	/**
	 * Initialize BriviraProvider with the name, version and product info from
	 * MessageUtil and register the services listed in
	 * BriviraProvider.properties.
	 * 
	 * @throws IOException
	 *             for any I/O error
	 */
	public BriviraProvider() throws IOException {
		// The version text must parse as a double, or NumberFormatException ends construction.
		super(MessageUtil.getInfo("PROVIDER_NAME"), Double.parseDouble(MessageUtil.getInfo("PROVIDER_VERSION")),
				MessageUtil.getInfo("PRODUCT"));
		// Services are registered only after the superclass has the name, version and info.
		initProvider();
	}

	/**
	 * Initialize BriviraProvider with the provided arguments.
	 * 
	 * @param provider
	 *            name
	 * @param providerVersion
	 *            version
	 * @param providerInfo
	 *            information text
	 * @throws IOException
	 *             for any I/O Error
	 */
	public BriviraProvider(final String provider,
			final double providerVersion, final String providerInfo)
			throws IOException {
		super(provider, providerVersion, providerInfo);
		initProvider();
	}

	/**
	 * Each entry of BriviraProvider.properties becomes one provider entry, key and value unchanged.
	 */
	private void initProvider() throws IOException {
		Properties prop = new Properties();
		// The file is read through the class loader, so it must be on the classpath.
		try (InputStream input = getClass().getClassLoader().getResourceAsStream(
				"BriviraProvider.properties")) {
			prop.load(input);
		}

		for (String name : prop.stringPropertyNames()) {
			String value = prop.getProperty(name);
			logger.trace("Registered: " + name + " = " + value);
			put(name, value);
		}
	}
}
