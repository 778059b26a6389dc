/*
 * Drives one running program through the admin jobs in a fixed order, as the admin page calls
 * them, against the cloud of one CloudFixture. PER_CLASS keeps f and providerId for the whole
 * class, and the @Order numbers make later tests rely on what earlier ones leave: a login session,
 * a registered instance, saved shared settings and a sync socket. Several jobs restart the
 * servers, and a restart is detected by counting STARTED lines in logs/sso_connect.log before the
 * job and waiting for the count to grow. Helpers read data files and the SQLite database directly,
 * and the fixture's cloud is queried to see what was pushed.
 */
package com.veltalix.webservers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltalix.CloudFixture;
import com.veltalix.SsoConnectProcess;
import com.veltalix.sso.database.Database;
import com.veltalix.stubs.idp.IdpStub;

import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The admin jobs against the cloud backend stand-in, in the order an administrator runs them: one stand-in and
 * one running program for the whole class, driven through the admin endpoints as the admin page calls them.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CloudAdminJobsTest {
	/**
	 * The log keeps every earlier start, so callers count this line before a job and compare the
	 * count afterwards.
	 */
	private static final String STARTED = "Started SSO Connect configuration web server.";
	private CloudFixture f;
	/**
	 * The provider id read from the fixture's cloud at setup, against which the program's answers
	 * are compared.
	 */
	private long providerId;

	@BeforeAll
	void start() throws Exception {
		// Sets the version the cloud offers; the order-4 test expects to see it in /properties.
		f = CloudFixture.started(settings -> settings.availableVersion = "14.2.7");
		providerId = f.cloud.getProviderIds().values().iterator().next();
	}

	@AfterAll
	void stop() throws Exception {
		f.close();
	}

	@Test
	@Order(1)
	void a3WrongPasswordIsRefused() throws Exception {
		// Runs first, before any session exists. A wrong password gives a fail result with this
		// exact message.
		JSONObject login = f.login("not-the-password");
		assertEquals("fail", login.getString("result"), login.toString());
		assertEquals("Password-based login failed", login.getString("message"));
	}

	@Test
	@Order(2)
	void a3a5LoginListsProvidersAndStoresTheTreeKey() throws Exception {
		// The session from this login is what the following posts to the admin endpoints use.
		assertEquals("logged_in", f.login(f.settings.password).getString("action"));
		JSONObject providers = post("/get_sso_service_providers");
		JSONObject provider = providers.getJSONArray("sso_services").getJSONObject(0);
		assertEquals(providerId, provider.getLong("sso_service_provider_id"));
		assertEquals("SSO Connect Stand-in", provider.getString("name"));
		// The key is saved to instance.properties with a length of 43 characters.
		assertEquals(43, instanceProperties().getProperty("tree_key").length());
	}

	@Test
	@Order(3)
	void a6RegistersTheInstanceAndRestartsTheServers() throws Exception {
		// Counted before registration so that the start logged afterwards can be told from earlier
		// ones.
		long starts = count(STARTED);
		JSONObject provider = post("/get_sso_service_providers").getJSONArray("sso_services").getJSONObject(0);
		JSONObject result = post("/initialize_sso_service_provider_instance",
				"sso_service_provider_id", String.valueOf(provider.getLong("sso_service_provider_id")),
				"sso_service_provider_name", provider.getString("name"), "locale", "en-US");
		assertEquals("success", result.getString("result"), result.toString());
		// Registration restarts the servers; the instance checks below only hold after the restart
		// has settled.
		awaitRestart(starts);
		// The auth token named this provider and a new instance; the SSO key it fetched opens the push socket.
		assertTrue(Long.parseLong(instanceProperties().getProperty("sso_instance_id")) > 0);
		JSONObject properties = new JSONObject(f.program.get("/properties").text);
		assertEquals(providerId, properties.getLong("sso_service_provider_id"));
		assertEquals("SSO Connect Stand-in", properties.getString("domain"));
		// The socket opens after the restart, asynchronously, so its log line is polled for.
		await(() -> count("web socket connection opened") > 0, "type-1 push socket");
	}

	@Test
	@Order(4)
	void a20PropertiesShowTheAvailableVersionAndTheConnection() throws Exception {
		JSONObject properties = new JSONObject(f.program.get("/properties").text);
		assertEquals("14.2.7", properties.getString("available_version"));
		assertTrue(properties.getBoolean("keeperapp_connection"));
	}

	@Test
	@Order(5)
	void a8SavedSettingsArePushedToTheCloud() throws Exception {
		// Sends the whole settings form as multipart, with empty values for fields left blank. The
		// SHARED setting the cloud now holds is then parsed to check what was pushed, not the
		// local file.
		JSONObject saved = new JSONObject(f.program.postMultipart("/save_settings", "sso_connect_host", "sso.example.test",
				"sso_ssl_port", "9443", "private_ip", "", "private_port", "", "key_store_type", "jks", "key_store_password", "",
				"key_password", "", "idp_type", "Okta", "sso_endpoint_preference", "redirect", "slo_endpoint_preference", "post",
				"sign_idp_traffic", "true", "map_first_name", "First", "map_last_name", "Last", "map_email", "Mail",
				"key_type", "RSA", "sks_properties", "[{\"long_name\":\"secure_key_storage.enabled\",\"value\":\"false\"}]").text);
		assertEquals("success", saved.getString("result"), saved.toString());
		Properties shared = new Properties();
		shared.load(new ByteArrayInputStream(f.cloud.getSetting(providerId, "SHARED")));
		assertEquals("sso.example.test", shared.getProperty("sso_connect_host"));
		assertEquals("9443", shared.getProperty("sso_ssl_port"));
		assertEquals("Okta", shared.getProperty("idp_type"));
		assertEquals("redirect", shared.getProperty("sso_endpoint_preference"));
		assertEquals("Mail", shared.getProperty("map_email"));

		// A form without the endpoint preferences leaves them as they are.
		f.program.awaitSettled(30);
		// A partial form that changes map_email alone; the earlier redirect preference must
		// survive it.
		saved = new JSONObject(f.program.postMultipart("/save_settings", "map_email", "E-mail", "sks_properties",
				"[{\"long_name\":\"secure_key_storage.enabled\",\"value\":\"false\"}]").text);
		assertEquals("success", saved.getString("result"), saved.toString());
		shared.load(new ByteArrayInputStream(f.cloud.getSetting(providerId, "SHARED")));
		assertEquals("E-mail", shared.getProperty("map_email"));
		assertEquals("redirect", shared.getProperty("sso_endpoint_preference"));
	}

	@Test
	@Order(6)
	void a11SyncBringsUsersIntoSqliteAndSettingsIntoData() throws Exception {
		// A user added elsewhere: the stand-in pushes user_add over the type-1 socket, which starts a sync.
		f.cloud.addUser(providerId, "alice@example.test", "alice-password-data");
		await(() -> "alice-password-data".equals(userValue("alice@example.test")), "user synced into SQLite");
		f.program.awaitSettled(30);

		byte[] keystore = "keystore bytes from the cloud".getBytes(StandardCharsets.UTF_8);
		f.cloud.putSetting(providerId, "KEYSTORE", keystore);
		long starts = count(STARTED);
		// /full_sync answers 204 and writes the cloud's KEYSTORE bytes to data/sso_keystore.jks
		// byte for byte before the restart it triggers. starts was counted before the call so that
		// restart is caught.
		assertEquals(204, f.program.get("/full_sync").code);
		assertArrayEquals(keystore, Files.readAllBytes(data("sso_keystore.jks")));
		awaitRestart(starts);
		assertEquals("alice-password-data", userValue("alice@example.test"));

		f.cloud.deleteUser(providerId, "alice@example.test");
		// Deleting the user in the cloud must remove the row, so userValue returns null.
		await(() -> userValue("alice@example.test") == null, "user deleted from SQLite");
	}

	@Test
	@Order(7)
	void a9RemovesAFile() throws Exception {
		// An SSO server running with a keystore and the IdP stand-in's metadata, then the metadata removed.
		long starts = count(STARTED);
		// Uploads a fresh PKCS12 keystore as ssl_file on a free port, which leads to a restart.
		Path keystore = SsoConnectProcess.keystore(f.program.dir.resolve("sp.p12"), "secret12");
		assertEquals("success", new JSONObject(f.program.saveSettings(Map.of("ssl_file", keystore), "sso_connect_host", "localhost",
				"sso_ssl_port", String.valueOf(SsoConnectProcess.freePort()), "key_store_type", "PKCS12", "key_store_password", "secret12",
				"key_password", "secret12").text).getString("result"));
		awaitRestart(starts);
		Path spMetadata = f.program.dir.resolve("sp-metadata.xml");
		// The program's own SP metadata is saved to a file and handed to IdpStub. The stub is
		// started only to produce its IdP metadata file and is stopped again before that file is
		// uploaded.
		Files.writeString(spMetadata, f.program.get("/sso_connect_xml").text);
		IdpStub.Settings idpSettings = new IdpStub.Settings();
		idpSettings.directory = f.program.dir.resolve("idp").toFile();
		IdpStub idp = IdpStub.start(idpSettings.spMetadata(spMetadata.toFile()));
		idp.stop();
		assertEquals("success", new JSONObject(f.program.saveSettings(Map.of("saml_file", idp.getMetadataFile().toPath())).text)
				.getString("result"));
		starts = count(STARTED);
		// After the explicit restart, both the keystore and the IdP metadata are in place, so the
		// status becomes Running.
		f.program.get("/restart");
		awaitRestart(starts);
		assertEquals("Running", new JSONObject(f.program.get("/properties").text).getString("status"));

		starts = count(STARTED);
		// Removing the SAML file deletes data/saml.xml; after the restart the status is Stopped
		// and /properties has no idp entry.
		assertEquals("success", post("/remove_file", "file_type", "saml").getString("result"));
		assertFalse(Files.exists(data("saml.xml")));
		awaitRestart(starts);
		JSONObject properties = new JSONObject(f.program.get("/properties").text);
		assertEquals("Stopped", properties.getString("status"));
		assertFalse(properties.has("idp"), properties.toString());

		assertTrue(Files.exists(data("sso_keystore.jks")));
		starts = count(STARTED);
		// Removing the SSL file deletes the keystore checked just above and restarts the servers
		// once more.
		assertEquals("success", post("/remove_file", "file_type", "ssl").getString("result"));
		assertFalse(Files.exists(data("sso_keystore.jks")));
		awaitRestart(starts);
	}

	@Test
	@Order(7)
	void a9UploadsTheCloudRefusesFail() throws Exception {
		// An instance that the admin console removes: the cloud refuses its uploads, and nothing is put in place.
		try (CloudFixture g = CloudFixture.started(settings -> { })) {
			assertEquals("success", g.register().getString("result"));
			g.program.awaitSettled(30);
			Properties instance = new Properties();
			instance.load(new ByteArrayInputStream(Files.readAllBytes(g.program.dir.resolve("data/instance.properties"))));
			// Once the cloud has removed the instance, each upload gets a fail result and the file
			// is not written into data/.
			g.cloud.removeInstance(Long.parseLong(instance.getProperty("sso_instance_id")));
			Path keystore = SsoConnectProcess.keystore(g.program.dir.resolve("sp.p12"), "secret12");
			assertEquals("fail", new JSONObject(g.program.saveSettings(Map.of("ssl_file", keystore), "key_store_type", "PKCS12",
					"key_store_password", "secret12", "key_password", "secret12").text).getString("result"));
			assertFalse(Files.exists(g.program.dir.resolve("data/sso_keystore.jks")));
			// Lets the failed save settle before the next one.
			g.program.awaitSettled(30);
			IdpStub.Settings idpSettings = new IdpStub.Settings();
			idpSettings.directory = g.program.dir.resolve("idp").toFile();
			IdpStub idp = IdpStub.start(idpSettings);
			idp.stop();
			assertEquals("fail", new JSONObject(g.program.saveSettings(Map.of("saml_file", idp.getMetadataFile().toPath())).text)
					.getString("result"));
			assertFalse(Files.exists(g.program.dir.resolve("data/saml.xml")));
		}
	}

	@Test
	@Order(8)
	void a3LoginWithASecondFactor() throws Exception {
		// The cloud now asks for a TOTP second factor. finally resets the list so that later
		// logins need none.
		f.settings.twoFactor = List.of("totp");
		try {
			JSONObject login = f.login(f.settings.password);
			assertEquals("require_2fa_channel", login.getString("action"), login.toString());
			assertEquals(new JSONArray(List.of("TWO_FA_CT_TOTP")).toString(), login.getJSONArray("channel").toString());
			JSONObject selected = post("/select_2fa_channel", "channel", "TWO_FA_CT_TOTP");
			assertEquals("require_2fa", selected.getString("action"));
			// A malformed code fails. The channel returned by the selection is passed back on
			// every validation.
			assertEquals("fail", post("/validate_2fa", "code", "000000x", "channel", selected.getString("channel"))
					.getString("result"));
			JSONObject validated = post("/validate_2fa", "code", f.cloud.currentTotp(), "channel", selected.getString("channel"));
			// A valid code gives start_login, so the page logs in again, and this time the login
			// completes.
			assertEquals("start_login", validated.getString("action"), validated.toString());
			assertEquals("logged_in", f.login(f.settings.password).getString("action"));
		} finally {
			f.settings.twoFactor = List.of();
		}
	}

	@Test
	@Order(9)
	void a19PushApprovalArrivesOverTheType2Socket() throws Exception {
		f.settings.twoFactor = List.of("keeper");
		try {
			assertEquals("require_2fa_channel", f.login(f.settings.password).getString("action"));
			assertEquals("require_2fa", post("/select_2fa_channel", "channel", "TWO_FA_CT_KEEPER").getString("action"));
			// approvePush returns true once the approval is sent. /confirm_2fa reports it only
			// after it arrives over the socket, so the call is polled.
			assertTrue(f.cloud.approvePush(f.settings.username, true));
			await(() -> "approved".equals(post("/confirm_2fa").optString("action")), "approval reported by /confirm_2fa");
			assertEquals("logged_in", f.login(f.settings.password).getString("action"));
		} finally {
			f.settings.twoFactor = List.of();
		}
	}

	@Test
	@Order(10)
	void a3LoginWithDeviceApproval() throws Exception {
		f.settings.deviceApproval = true;
		try {
			JSONObject login = f.login(f.settings.password);
			assertEquals("require_device_approval_channel", login.getString("action"), login.toString());
			assertEquals("[\"Email\"]", login.getJSONArray("channel").toString());
			assertEquals("require_device_approval", post("/select_device_approval_channel", "channel", "Email").getString("action"));
			// The verification code is taken from the cloud's outbox, with all messages joined
			// into one text, and the regex's first match is used.
			Matcher code = Pattern.compile("device verification code (\\d+)").matcher(String.join("\n", f.cloud.getOutbox()));
			assertTrue(code.find(), f.cloud.getOutbox().toString());
			assertEquals("start_login", post("/validate_device_verification_code", "code", code.group(1)).getString("action"));
			assertEquals("logged_in", f.login(f.settings.password).getString("action"));
		} finally {
			f.settings.deviceApproval = false;
		}
	}

	@Test
	@Order(11)
	void a4Logout() throws Exception {
		assertEquals("success", post("/logout").getString("result"));
		// The cloud session is gone, so the provider list falls back to the admin page.
		assertTrue(f.program.postForm("/get_sso_service_providers").text.contains("url=/config"));
		// With the cloud out of reach the reply is a single JSON object (last, as this stops the stand-in). A sync
		// left waiting for the cloud sets the network monitor going.
		f.cloud.stop();
		// The sync waits on a cloud that is no longer there, so it runs on its own thread.
		// FutureTask keeps any exception from reaching the test.
		new Thread(new FutureTask<>(() -> f.program.get("/full_sync"))).start();
		await(() -> !new JSONObject(f.program.get("/properties").text).getBoolean("keeperapp_connection"), "cloud out of reach");
		String reply = f.program.postForm("/logout").text;
		assertEquals("Unable to contact Keeper", new JSONObject(reply).getString("message"));
		// Exactly one '{' proves the reply is a single JSON object, with no second object added to
		// it.
		assertEquals(1, reply.chars().filter(c -> c == '{').count(), reply);
	}

	/**
	 * Posts a form and parses the body as JSON, so a non-JSON body fails the test with a
	 * JSONException.
	 */
	private JSONObject post(String path, String... nameValues) throws Exception {
		return new JSONObject(f.program.postForm(path, nameValues).text);
	}

	private Path data(String file) {
		return f.program.dir.resolve("data").resolve(file);
	}

	/**
	 * Reads the file again on each call, because registration and login change it while the class
	 * runs.
	 */
	private Properties instanceProperties() throws Exception {
		Properties properties = new Properties();
		try (FileReader in = new FileReader(data("instance.properties").toFile())) {
			properties.load(in);
		}
		return properties;
	}

	/**
	 * Names the table and columns through Database's constants and binds the username as a
	 * parameter. It returns null when no row exists, which the deletion check relies on.
	 */
	private String userValue(String username) throws Exception {
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + data("sso_connect.sql"));
				PreparedStatement query = db.prepareStatement("SELECT " + Database.SSO_VALUE_COLUMN + " FROM "
						+ Database.SSO_USER_TABLE + " WHERE " + Database.USERNAME + "=?")) {
			query.setString(1, username);
			try (ResultSet row = query.executeQuery()) {
				return row.next() ? row.getString(1) : null;
			}
		}
	}

	private long count(String logText) throws Exception {
		// Reads the whole log on every call, so a count covers all starts since the program began.
		return Files.readAllLines(f.program.dir.resolve("logs/sso_connect.log")).stream().filter(l -> l.contains(logText)).count();
	}

	/** Waits until the admin server has been started again and the restarts are over. */
	private void awaitRestart(long startsBefore) throws Exception {
		// First waits for a new start line, then for the program to settle, because the admin
		// server can log its start before the other servers are up.
		await(() -> count(STARTED) > startsBefore, "admin server restarted");
		f.program.awaitSettled(30);
	}

	private static void await(Callable<Boolean> condition, String what) throws Exception {
		// Polls every 250 ms for up to 30 s, about 120 tries. An IOException counts as not yet,
		// because the admin server refuses connections while it restarts, and any other exception
		// ends the wait at once.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try {
				if (condition.call()) {
					return;
				}
			} catch (IOException e) {
				// the admin server is restarting
			}
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(250);
		}
	}
}
