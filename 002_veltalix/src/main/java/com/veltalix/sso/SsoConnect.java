package com.veltalix.sso;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.ProvisionException;
import com.veltalix.sso.inject.AppBindings;
import com.veltalix.util.ExceptionUtil;
import com.veltalix.util.SamlResponseUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main class of SSOConnect.jar. It builds the Guice injector, initializes the service, then runs
 * one command-line action and exits with its code, or runs the service until it is stopped.
 */
public final class SsoConnect {
	private static final Logger logger = LogManager.getLogger(SsoConnect.class);

	/**
	 * Settings handled by Configurator.processSetting, in the order they are applied: the instance
	 * first, the key store passwords and type before "ssl_file", "idp_type" before "saml_file".
	 */
	private static final List<String> SETTINGS = Arrays.asList("initialize", "get_key", "key_type",
			"key_store_type", "key_store_password", "key_password", "ssl_file", "idp_type", "saml_file",
			"sign_idp_traffic", "sso_connect_host", "sso_ssl_port", "map_first_name", "map_last_name", "map_email",
			"slo_endpoint_preference", "sso_endpoint_preference", "admin_port", "private_ip", "private_port");
	private static final List<String> LOGIN_VALUES = Arrays.asList("username", "password", "region", "salt");

	private static final String USAGE = "Usage: java -jar SSOConnect.jar [option]\n"
			+ "  (no option)             run the service\n"
			+ "  -version                show the version\n"
			+ "  -show                   show the configuration\n"
			+ "  -export <file>          write the service provider metadata XML to <file>\n"
			+ "  -sync                   sync users and settings with Keeper\n"
			+ "  -c                      configure interactively\n"
			+ "  -<setting> <value> ...  change settings and save them: " + String.join(", ", SETTINGS) + " (-get_key takes no value)\n"
			+ "  -enableSKS, -disableSKS turn Secure Key Storage on or off (alone, or with another option)\n"
			+ "  -username, -password, -region, -salt <value>  login values for -c and the settings";

	public static Injector injector;
	/**
	 * Either blank or ending with a separator, because paths are joined by concatenation.
	 */
	public static String workingDirectory = System.getProperty("user.dir") + File.separator;
	/**
	 * Blank: build.properties from the classpath and ssoconnect.properties from the working directory.
	 */
	public static String buildPropertiesPath = "";
	public static SsoConnectService ssoConnectService;

	/**
	 * Shows a message on the console in a banner and writes it to the log.
	 */
	public static void importantMessage(String message) {
		System.out.println("\n*********************************************************\n  " + message
				+ "\n*********************************************************\n");
		ExceptionUtil.importantMessage(message);
	}

	public static void main(String[] args) {
		boolean enableSKS = false;
		boolean disableSKS = false;
		String action = null;
		String exportFile = null;
		Map<String, String> authValues = new HashMap<>();
		Map<String, String> settings = new LinkedHashMap<>();

		for (int i = 0; i < args.length; i++) {
			String name = args[i].replaceFirst("^--?", "");
			String thisAction = name;
			if (name.equals(args[i])) {
				System.out.println(USAGE);
				System.exit(1);
			} else if (name.equals("enableSKS")) {
				enableSKS = true;
				continue;
			} else if (name.equals("disableSKS")) {
				disableSKS = true;
				continue;
			} else if (name.equals("get_key")) {
				settings.put(name, "");
				thisAction = "settings";
			} else if ((SETTINGS.contains(name) || LOGIN_VALUES.contains(name) || name.equals("export")) && i + 1 < args.length) {
				String value = args[++i];
				if (LOGIN_VALUES.contains(name)) {
					authValues.put(name, value);
					continue;
				}
				if (name.equals("export")) {
					exportFile = value;
				} else {
					settings.put(name, value);
					thisAction = "settings";
				}
			} else if (!(name.equals("version") || name.equals("show") || name.equals("sync") || name.equals("c"))) {
				System.out.println(USAGE);
				System.exit(1);
			}
			if (action != null && !action.equals(thisAction)) {
				System.out.println("Only one action at a time.\n" + USAGE);
				System.exit(1);
			}
			action = thisAction;
		}

		// Must be set before the first getInstance: constructors call back into it.
		injector = Guice.createInjector(new AppBindings());
		try {
			// Opens the SQLite database.
			ssoConnectService = injector.getInstance(SsoConnectService.class);
		} catch (ProvisionException | UnsatisfiedLinkError ex) {
			importantMessage("We encountered an error opening the SSO Connect local database.\n"
					+ "If the system temp directory /tmp does not have execute permissions, start SSO Connect with\n"
					+ "    java -Djava.io.tmpdir=$HOME/tmp -jar SSOConnect.jar\n"
					+ "Error: " + ex.getMessage());
			logger.error("Unable to create the service", ex);
			System.exit(1);
		}

		if ("version".equals(action)) {
			ssoConnectService.version();
			System.exit(0);
		}
		if (!ssoConnectService.initialize(enableSKS, disableSKS)) {
			System.exit(1);
		}
		if (action == null && (enableSKS || disableSKS)) {
			System.exit(0);
		}

		// OpenSAML must be set up before the export, and before -c or a setting loads IdP metadata.
		SamlResponseUtil.initialize();
		try {
			if ("export".equals(action)) {
				ssoConnectService.export(exportFile);
				System.exit(new File(exportFile).length() > 0 ? 0 : 1);
			} else if ("show".equals(action)) {
				ssoConnectService.showConfiguration();
				System.exit(0);
			} else if ("sync".equals(action)) {
				ssoConnectService.sync();
				System.exit(0);
			} else if ("c".equals(action)) {
				ssoConnectService.configure(authValues);
				System.exit(0);
			} else if ("settings".equals(action)) {
				for (String setting : SETTINGS) {
					if (settings.containsKey(setting) && !ssoConnectService.processSetting(authValues, setting, settings.get(setting))) {
						System.out.println("Unable to apply the setting " + setting);
						System.exit(1);
					}
				}
				ssoConnectService.saveSettings();
				System.exit(0);
			}
		} catch (Exception ex) {
			// KeeperApiException from the login and settings, or a prompt with no more input.
			System.out.println("ERROR: " + ex);
			logger.error(ex.getMessage(), ex);
			System.exit(1);
		}

		ssoConnectService.startService();
		System.exit(0);
	}
}
