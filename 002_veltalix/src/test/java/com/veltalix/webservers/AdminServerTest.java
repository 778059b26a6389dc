package com.veltalix.webservers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltalix.SsoConnectProcess;
import com.veltalix.typesafety.IDPType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The admin server of a program that is not configured yet (no cloud login, no SSO key), as the admin page
 * and its users call it.
 */
class AdminServerTest {
	/** The parameters each handler reads (request.getParameter and the parts of /save_settings). */
	private static final Map<String, List<String>> HANDLER_FIELDS = Map.of(
			"/login", List.of("region", "username", "password"),
			"/select_2fa_channel", List.of("channel", "sub_channel"),
			"/validate_2fa", List.of("code", "channel"),
			"/select_device_approval_channel", List.of("channel"),
			"/validate_device_verification_code", List.of("code"),
			"/remove_file", List.of("file_type"),
			"/initialize_sso_service_provider_instance",
			List.of("sso_service_provider_id", "sso_service_provider_name", "locale", "sso_instance_id"),
			"/save_settings", List.of("sso_connect_host", "sso_ssl_port", "private_ip", "private_port", "key_store_type",
					"key_store_password", "key_password", "ssl_file", "saml_file", "idp_type", "sso_endpoint_preference",
					"slo_endpoint_preference", "sign_idp_traffic", "map_first_name", "map_last_name", "map_email",
					"key_type", "sks_properties"));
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
	void configPageNamesTheEndpointsAndFieldsTheHandlersRead() throws Exception {
		SsoConnectProcess.Result page = program.get("/config/");
		assertEquals(200, page.code);
		assertTrue(page.text.contains("<title>SSO Connect admin</title>"));
		for (Map.Entry<String, List<String>> handler : HANDLER_FIELDS.entrySet()) {
			assertTrue(page.text.contains("\"" + handler.getKey() + "\""), handler.getKey());
			for (String field : handler.getValue()) {
				String f = Pattern.quote(field);
				assertTrue(Pattern.compile("name\\s*=\\s*\"" + f + "\"|\\b" + f + ":|\\." + f + " =|\"" + f + "\"")
						.matcher(page.text).find(), handler.getKey() + " " + field);
			}
		}
		for (String path : List.of("/properties", "/logout", "/get_sso_service_providers", "/confirm_2fa", "/restart",
				"/full_sync", "/sso_connect_xml", "/debug", "/log_file")) {
			assertTrue(page.text.contains("\"" + path), path);
		}
		// Every field of the settings form is one that /save_settings takes (others are answered "invalid field").
		Matcher form = Pattern.compile("(?s)<form id=\"settingsForm\">(.*?)</form>").matcher(page.text);
		assertTrue(form.find());
		Matcher name = Pattern.compile("name=\"(\\w+)\"").matcher(form.group(1));
		while (name.find()) {
			assertTrue(HANDLER_FIELDS.get("/save_settings").contains(name.group(1)), name.group(1));
		}
		// The IdP types offered are the display names that IDPType.get knows.
		for (IDPType type : IDPType.values()) {
			assertTrue(page.text.contains("\"" + type.getName() + "\""), type.getName());
		}
	}

	@Test
	void statusEndpointsAnswerJson() throws Exception {
		JSONObject properties = new JSONObject(program.get("/properties").text);
		assertEquals("Stopped", properties.getString("status"));
		assertEquals("8443", properties.getString("sso_ssl_port"));
		assertEquals("us", properties.getString("keeper_region"));
		assertEquals(5, properties.getJSONArray("keeper_regions").length());
		assertEquals("secure_key_storage.enabled", properties.getJSONArray("sks_properties").getJSONObject(0).getString("long_name"));
		JSONObject status = new JSONObject(program.get("/keeperappstatus").text);
		assertEquals(0, status.getLong("sso_instance_id"));
		assertEquals("o14.0.0", status.getString("version"));
		assertTrue(status.getBoolean("valid_host"));
		JSONObject ping = new JSONObject(program.get("/ping").text);
		assertEquals("Running", ping.getString("configuration"));
		assertEquals("Not Configured", ping.getString("sso"));
		assertEquals(0, ping.getInt("sync_revision"));
	}

	@Test
	void restartBringsTheAdminServerBack() throws Exception {
		Path log = program.dir.resolve("logs/sso_connect.log");
		long starts = Files.readAllLines(log).stream().filter(l -> l.contains("Started SSO Connect configuration web server")).count();
		assertEquals("{}", program.get("/restart").text);
		long end = System.currentTimeMillis() + 30000;
		while (Files.readAllLines(log).stream().filter(l -> l.contains("Started SSO Connect configuration web server")).count() == starts) {
			assertTrue(System.currentTimeMillis() < end, "no restart");
			Thread.sleep(200);
		}
		assertTrue(Files.readString(log).contains("configuration web server is stopped"));
		assertEquals("Ready", new JSONObject(program.get("/ping").text).getString("status"));
	}

	@Test
	void spMetadataOnceAKeystoreIsInPlace() throws Exception {
		assertEquals("Invalid Configuration", program.get("/sso_connect_xml").text);

		// The keystore and its password as a saved configuration keeps them in data/.
		try (SsoConnectProcess configured = new SsoConnectProcess()) {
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
		assertEquals("Log File: ", log.text);
	}
}
