/*
 * Checks the admin HTTP server of a program with no cloud login and no SSO key. It checks the
 * default JSON of /properties, /keeperappstatus and /ping, the config page, the log label, and SP
 * metadata once a keystore exists. One process is started before all tests and closed after them,
 * and read-only tests share it. Tests that need other files build their own SsoConnectProcess,
 * write data/ or JVM options first, and only then start it and query it.
 */
package com.veltalix.webservers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltalix.SsoConnectProcess;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The admin server of a program that is not configured yet (no cloud login, no SSO key), as the admin page
 * and its users call it.
 */
class AdminServerTest {
	private static SsoConnectProcess program;

	@BeforeAll
	static void start() throws Exception {
		program = new SsoConnectProcess().start();
	}

	@AfterAll
	static void stop() throws Exception {
		program.close();
	}

	@Test
	void configPageIsServed() throws Exception {
		SsoConnectProcess.Result page = program.get("/config/");
		assertEquals(200, page.code);
		assertTrue(page.text.contains("<title>SSO Connect admin</title>"));
	}

	@Test
	void statusEndpointsAnswerJson() throws Exception {
		JSONObject properties = new JSONObject(program.get("/properties").text);
		// The defaults of an unconfigured program: servers Stopped, SSL port 8443, region "us" out
		// of five, and the enabled flag as the first SKS property.
		assertEquals("Stopped", properties.getString("status"));
		assertEquals("8443", properties.getString("sso_ssl_port"));
		assertEquals("us", properties.getString("keeper_region"));
		assertEquals(5, properties.getJSONArray("keeper_regions").length());
		assertEquals("secure_key_storage.enabled", properties.getJSONArray("sks_properties").getJSONObject(0).getString("long_name"));
		JSONObject status = new JSONObject(program.get("/keeperappstatus").text);
		// The instance id is 0 until the program is registered, and the sync revision is 0 until a
		// first sync.
		assertEquals(0, status.getLong("sso_instance_id"));
		assertEquals("o14.0.0", status.getString("version"));
		assertTrue(status.getBoolean("valid_host"));
		JSONObject ping = new JSONObject(program.get("/ping").text);
		assertEquals("Running", ping.getString("configuration"));
		assertEquals("Not Configured", ping.getString("sso"));
		assertEquals(0, ping.getInt("sync_revision"));
	}

	@Test
	void regionsComeFromTheSharedFile() throws Exception {
		try (SsoConnectProcess configured = new SsoConnectProcess()) {
			// Written before start so that startup reads it. "us, eu" with a space yields
			// ["us","eu"], so the entries are split on commas and trimmed.
			Files.writeString(configured.dir.resolve("data/shared.properties"), "keeper_regions=us, eu\n");
			JSONObject properties = new JSONObject(configured.start().get("/properties").text);
			assertEquals("[\"us\",\"eu\"]", properties.getJSONArray("keeper_regions").toString());
		}
	}

	@Test
	void debugLogLeavesOutTheSksPasswords() throws Exception {
		try (SsoConnectProcess debug = new SsoConnectProcess()) {
			Path log4j = debug.dir.resolve("log4j2-debug.xml");
			// Copies the main log4j2 configuration with level "info" turned into "debug", and
			// points the JVM at the copy so that debug messages reach logs/sso_connect.log.
			Files.writeString(log4j, Files.readString(Path.of("src/main/resources/log4j2.xml")).replace("level=\"info\"", "level=\"debug\""));
			debug.jvmOptions.add("-Dlog4j2.configurationFile=" + log4j);
			// The slot password is kept Base64-encoded. /properties returns it as plain text, yet
			// the debug log must not contain it.
			Files.writeString(debug.dir.resolve("data/sks.properties"), "secure_key_storage.Luna.password="
					+ Base64.getEncoder().encodeToString("slot-password-1".getBytes(StandardCharsets.UTF_8)) + "\n");
			assertTrue(debug.start().get("/properties").text.contains("slot-password-1"));
			assertFalse(Files.readString(debug.dir.resolve("logs/sso_connect.log")).contains("slot-password-1"));
		}
	}

	@Test
	void spMetadataOnceAKeystoreIsInPlace() throws Exception {
		// The shared program has no keystore, so this endpoint answers a plain-text error and not
		// XML.
		assertEquals("Invalid Configuration", program.get("/sso_connect_xml").text);

		// The keystore and its password as a saved configuration keeps them in data/.
		try (SsoConnectProcess configured = new SsoConnectProcess()) {
			// A free port keeps the configured SSL port from clashing with anything else, and it
			// then shows up in the entity ID and the SSO location.
			int sslPort = SsoConnectProcess.freePort();
			Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-keystore", configured.dir.resolve("data/sso_keystore.jks").toString(), "-storetype", "JKS",
					"-storepass", "secret12", "-keypass", "secret12", "-alias", "sp", "-keyalg", "RSA", "-dname", "CN=localhost")
					.redirectErrorStream(true).start();
			assertEquals(0, keytool.waitFor());
			Files.writeString(configured.dir.resolve("data/shared.properties"),
					"key_store_password=secret12\nsso_connect_host=localhost\nsso_ssl_port=" + sslPort + "\n");
			String xml = configured.start().get("/sso_connect_xml").text;
			assertTrue(xml.contains("entityID=\"https://localhost:" + sslPort + "/sso-connect\""), xml);
			assertTrue(xml.contains("<ds:X509Certificate>"), xml);
			assertTrue(xml.contains("Location=\"https://localhost:" + sslPort + "/sso-connect/saml/sso\""), xml);
		}
	}

	@Test
	void logFileAnswersItsLabel() throws Exception {
		SsoConnectProcess.Result log = program.get("/log_file");
		assertEquals(200, log.code);
		// With no log file configured, the body is only the label with an empty value.
		assertEquals("Log File: ", log.text);
	}
}
