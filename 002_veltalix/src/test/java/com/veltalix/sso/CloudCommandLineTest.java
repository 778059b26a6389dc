package com.veltalix.sso;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltalix.CloudFixture;
import com.veltalix.SsoConnectProcess;
import com.veltalix.stubs.idp.IdpStub;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line actions that log in to the cloud backend, as a user runs them against its stand-in:
 * -c answered on standard input, -&lt;setting&gt; &lt;value&gt; with the login values, and -sync.
 */
class CloudCommandLineTest {
	private static final String PROVIDER = "SSO Connect Stand-in";
	/**
	 * Static, so JUnit makes one directory for the whole class and every test reads the same
	 * metadata and key stores from it.
	 */
	@TempDir
	static Path files;
	private static Path metadata;

	@BeforeAll
	static void makeFiles() throws Exception {
		IdpStub.Settings idpSettings = new IdpStub.Settings();
		idpSettings.directory = files.resolve("idp").toFile();
		// The IdP is stopped straight away; only the metadata file it wrote is used, so no test
		// needs it running.
		IdpStub idp = IdpStub.start(idpSettings);
		idp.stop();
		metadata = idp.getMetadataFile().toPath();
		// In this PKCS12 store the key password is the same as the store password, store123.
		keytool("ks.p12", "PKCS12", "store123");
		// A JKS store whose key has a password of its own.
		keytool("ks.jks", "JKS", "key12345");
	}

	/**
	 * Makes an RSA key pair under alias sp with CN=localhost. The store password is always
	 * store123 and only the key password varies; an exit code other than 0 fails the setup.
	 */
	private static void keytool(String file, String type, String keyPassword) throws Exception {
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keystore", files.resolve(file).toString(), "-storetype", type, "-storepass", "store123",
				"-keypass", keyPassword, "-alias", "sp", "-keyalg", "RSA", "-dname", "CN=localhost")
				.redirectErrorStream(true).start();
		assertEquals(0, keytool.waitFor());
	}

	@Test
	void configureInteractivelyRegistersAndUploads() throws Exception {
		try (CloudFixture f = new CloudFixture(settings -> { })) {
			// One answer per prompt of -c, in prompt order, with a final newline so the last
			// prompt reads a whole line. Empty answers take the defaults, so any added or removed
			// prompt shifts every later answer.
			String answers = String.join("\n", "us", f.settings.username, f.settings.password, PROVIDER,
					"y", "localhost", "18843", "", "", "", "", "", "", "",   // network settings, mappings, signing, IdP type
					files.resolve("ks.p12").toString(), "store123", "",       // SSL key store, its passwords
					metadata.toString(), "redirect", "",                       // IdP metadata, SSO and SLO preference
					"", "") + "\n";                                            // Secure Key Storage: no
			SsoConnectProcess.Result c = f.program.run(answers, "-c");
			assertEquals(0, c.code, c.text);
			assertTrue(c.text.contains("IDP SAML metadata file processed: " + metadata), c.text);
			// The IdP type is offered by the id that the list shows and the answer takes (Default is 1).
			assertTrue(c.text.contains("(current value = 1)"), c.text);

			// Unboxing to long throws if the domain was never registered, which makes the test
			// fail early.
			long providerId = f.cloud.getProviderIds().get(PROVIDER);
			assertEquals(PROVIDER, properties(f.program.dir.resolve("data/instance.properties")).getProperty("domain"));
			Properties shared = sharedInCloud(f, providerId);
			assertEquals("localhost", shared.getProperty("sso_connect_host"));
			assertEquals("18843", shared.getProperty("sso_ssl_port"));
			assertEquals("redirect", shared.getProperty("sso_endpoint_preference"));
			assertArrayEquals(Files.readAllBytes(metadata), f.cloud.getSetting(providerId, "IPD_METADATA"));
			// The uploaded key store is the copy the program keeps in data/sso_keystore.jks, not
			// the ks.p12 answered above.
			assertArrayEquals(Files.readAllBytes(f.program.dir.resolve("data/sso_keystore.jks")),
					f.cloud.getSetting(providerId, "KEYSTORE"));
		}
	}

	@Test
	void settingsAreAppliedSavedAndShown() throws Exception {
		try (CloudFixture f = new CloudFixture(settings -> { })) {
			// Given in another order than they are applied: the instance first, the key store type and passwords
			// before the key store.
			SsoConnectProcess.Result set = f.program.run(null, "-sso_connect_host", "127.0.0.1", "-sso_ssl_port", "18845",
					"-ssl_file", files.resolve("ks.jks").toString(), "-key_password", "key12345", "-key_store_password", "store123",
					"-key_store_type", "jks", "-saml_file", metadata.toString(), "-initialize", PROVIDER,
					"-username", f.settings.username, "-password", f.settings.password, "-region", "us");
			assertEquals(0, set.code, set.text);

			SsoConnectProcess.Result show = f.program.run(null, "-show");
			assertEquals(0, show.code, show.text);
			assertTrue(show.text.contains("Domain: " + PROVIDER + "\n"), show.text);
			assertTrue(show.text.contains("SSO Connect URL: https://127.0.0.1:18845\n"), show.text);

			long providerId = f.cloud.getProviderIds().get(PROVIDER);
			Properties shared = sharedInCloud(f, providerId);
			assertEquals("127.0.0.1", shared.getProperty("sso_connect_host"));
			assertArrayEquals(Files.readAllBytes(metadata), f.cloud.getSetting(providerId, "IPD_METADATA"));
			// The SSL server reads the key with the store's own password.
			Path keystore = f.program.dir.resolve("data/sso_keystore.jks");
			assertArrayEquals(Files.readAllBytes(keystore), f.cloud.getSetting(providerId, "KEYSTORE"));
			// ks.jks was made with key password key12345 and store password store123; here one
			// password opens both the saved store and its key.
			char[] password = shared.getProperty("key_store_password").toCharArray();
			KeyStore ks = KeyStore.getInstance("JKS");
			try (FileInputStream in = new FileInputStream(keystore.toFile())) {
				ks.load(in, password);
			}
			assertTrue(ks.getKey("sp", password) instanceof PrivateKey);

			// The same JKS file with a store password that does not open it makes the run fail
			// with exit code 1.
			SsoConnectProcess.Result badPassword = f.program.run(null, "-ssl_file", files.resolve("ks.jks").toString(),
					"-key_store_password", "wrong123", "-key_store_type", "jks",
					"-username", f.settings.username, "-password", f.settings.password, "-region", "us");
			assertEquals(1, badPassword.code, badPassword.text);
			assertTrue(badPassword.text.contains("Unable to apply the setting ssl_file"), badPassword.text);

			// Any preference other than post or redirect is refused, with exit code 1.
			SsoConnectProcess.Result wrong = f.program.run(null, "-sso_endpoint_preference", "sideways",
					"-username", f.settings.username, "-password", f.settings.password, "-region", "us");
			assertEquals(1, wrong.code, wrong.text);
			assertTrue(wrong.text.contains("ERROR: Allowed values for endpoints are 'post' or 'redirect'"), wrong.text);
		}
	}

	@Test
	void aRefusedDeviceVerificationCodeEndsTheLogin() throws Exception {
		try (CloudFixture f = new CloudFixture(settings -> settings.deviceApproval = true)) {
			// The Email channel, then a code that the stand-in did not send.
			SsoConnectProcess.Result init = f.program.run("1\n000000\n", "-initialize", PROVIDER,
					"-username", f.settings.username, "-password", f.settings.password, "-region", "us");
			assertEquals(1, init.code, init.text);
			assertTrue(init.text.contains("Error in verify device: invalid_verification_code"), init.text);
		}
	}

	@Test
	void syncBringsUsersAndSettingsFromTheCloud() throws Exception {
		try (CloudFixture f = new CloudFixture(settings -> { })) {
			SsoConnectProcess.Result init = f.program.run(null, "-initialize", PROVIDER,
					"-username", f.settings.username, "-password", f.settings.password, "-region", "us");
			assertEquals(0, init.code, init.text);
			long providerId = f.cloud.getProviderIds().get(PROVIDER);
			// The user and the mapping exist only in the cloud after the login, so only -sync can
			// bring them to this machine.
			f.cloud.addUser(providerId, "bob@example.com", "password-data-1");
			String shared = new String(f.cloud.getSetting(providerId, "SHARED"), StandardCharsets.UTF_8);
			// The leading newline keeps map_email off the last existing line of SHARED.
			f.cloud.putSetting(providerId, "SHARED", (shared + "\nmap_email=mail\n").getBytes(StandardCharsets.UTF_8));

			// With secure key storage on, the synced settings go into the encrypted file that it reads.
			Files.writeString(f.program.dir.resolve("data/sks.properties"), "secure_key_storage.type=Mock\n");
			// -enableSKS is run with a certificate key store in place, and it must exit with 0.
			Files.copy(files.resolve("ks.jks"), f.program.dir.resolve("data/sso_keystore.jks"));
			assertEquals(0, f.program.run(null, "-enableSKS").code);

			SsoConnectProcess.Result sync = f.program.run(null, "-sync");
			assertEquals(0, sync.code, sync.text);
			// With SKS on, sync leaves no plain shared.properties. Only -disableSKS writes it
			// back, which is how map_email is read here.
			assertFalse(Files.exists(f.program.dir.resolve("data/shared.properties")));
			SsoConnectProcess.Result disable = f.program.run(null, "-disableSKS");
			assertEquals(0, disable.code, disable.text);
			assertEquals("mail", properties(f.program.dir.resolve("data/shared.properties")).getProperty("map_email"));
			// Synced users land in the SQLite table sso_user, with the password data stored as the
			// cloud gave it.
			try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + f.program.dir.resolve("data/sso_connect.sql"));
					ResultSet users = db.createStatement().executeQuery("SELECT username, value FROM sso_user")) {
				assertTrue(users.next());
				assertEquals("bob@example.com", users.getString(1));
				assertEquals("password-data-1", users.getString(2));
			}
		}
	}

	/**
	 * Reads the SHARED setting bytes as a properties file; Properties.load on a stream decodes ISO
	 * 8859-1.
	 */
	private static Properties sharedInCloud(CloudFixture f, long providerId) throws Exception {
		Properties shared = new Properties();
		shared.load(new ByteArrayInputStream(f.cloud.getSetting(providerId, "SHARED")));
		return shared;
	}

	/**
	 * Loads a properties file from the program's folder and closes the stream even when parsing
	 * fails.
	 */
	private static Properties properties(Path file) throws IOException {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(file.toFile())) {
			properties.load(in);
		}
		return properties;
	}
}
