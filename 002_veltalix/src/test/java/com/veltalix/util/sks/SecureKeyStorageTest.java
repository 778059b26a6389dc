package com.veltalix.util.sks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltalix.SsoConnectProcess;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * Secure key storage as users turn it on and off: -enableSKS / -disableSKS, the SKS fields of
 * /save_settings and the developer check SKSManager.main, on each type: Mock, MockInaccessible, AWSv2 (the
 * Brivira provider on the device stand-in of stubs/hsm) and Luna (the provider stand-in of stubs/luna,
 * registered by its java.security file).
 */
class SecureKeyStorageTest {
	private static final Path STUBS = Path.of(System.getProperty("user.dir")).resolveSibling("stubs");
	private static final String SLOT_PASSWORD = "slot-1-password";

	/**
	 * The program with both devices at hand, and the files of an installation that has a service provider
	 * id (part of the key label) and a certificate key store (data/sso_keystore.jks, where SKS looks for
	 * the chain by default); sks.properties names the type and, for Luna, the slot password.
	 */
	private static SsoConnectProcess program(SecureKeyStorageType type, String lunaPassword) throws Exception {
		SsoConnectProcess p = new SsoConnectProcess();
		p.jvmOptions.addAll(List.of("-Djava.library.path=" + STUBS.resolve("hsm/target/native"),
				"-Dhsm.stub.partition=PARTITION_1", "-Dhsm.stub.user=crypto_user", "-Dhsm.stub.password=stand-in-only",
				"-Dhsm.stub.store=" + p.dir.resolve("hsm-token-keys.properties"),
				"-DHSM_PARTITION=PARTITION_1", "-DHSM_USER=crypto_user", "-DHSM_PASSWORD=stand-in-only",
				"-Djava.security.properties=" + STUBS.resolve("luna/luna.java.security"),
				"-Dluna.stub.password=" + SLOT_PASSWORD, "-Dluna.stub.store=" + p.dir.resolve("luna-slot-1.properties"),
				"-Djdk.net.hosts.file=" + Files.writeString(p.dir.resolve("hosts"), "127.0.0.1 veltalix.com\n")));
		Files.writeString(p.dir.resolve("data/shared.properties"), "sso_service_provider_id=4242\nmap_email=mail\n");
		KeyStore certificates = KeyStore.getInstance("JKS");
		certificates.load(null, null);
		try (OutputStream out = Files.newOutputStream(p.dir.resolve("data/sso_keystore.jks"))) {
			certificates.store(out, "secret12".toCharArray());
		}
		if (type != null) {
			Files.writeString(p.dir.resolve("data/sks.properties"), "secure_key_storage.type=" + type.getName()
					+ "\nsecure_key_storage.enabled=false\n" + (lunaPassword == null ? "" : "secure_key_storage.Luna.password="
					+ Base64.getEncoder().encodeToString(lunaPassword.getBytes(StandardCharsets.UTF_8)) + "\n"));
		}
		return p;
	}

	private static Properties load(SsoConnectProcess p, String file) throws IOException {
		Properties props = new Properties();
		try (Reader in = Files.newBufferedReader(p.dir.resolve(file))) {
			props.load(in);
		}
		return props;
	}

	private static void assertEncrypted(SsoConnectProcess p, boolean encrypted) throws IOException {
		for (String name : List.of("instance", "shared")) {
			assertEquals(encrypted, Files.exists(p.dir.resolve("data/" + name + ".encp")), name);
			assertEquals(!encrypted, Files.exists(p.dir.resolve("data/" + name + ".properties")), name);
		}
		assertEquals(String.valueOf(encrypted), load(p, "data/sks.properties").getProperty("secure_key_storage.enabled"));
		if (encrypted) {
			assertFalse(new String(Files.readAllBytes(p.dir.resolve("data/instance.encp")), StandardCharsets.ISO_8859_1).contains("admin_port"));
		} else {
			assertEquals(String.valueOf(p.adminPort), load(p, "data/instance.properties").getProperty("admin_port"));
			assertEquals("mail", load(p, "data/shared.properties").getProperty("map_email"));
		}
	}

	@ParameterizedTest
	@EnumSource(value = SecureKeyStorageType.class, names = { "Mock", "AWSv2", "Luna" })
	void commandLineEnablesRestartsWithTheKeyAndDisables(SecureKeyStorageType type) throws Exception {
		try (SsoConnectProcess p = program(type, SLOT_PASSWORD)) {
			SsoConnectProcess.Result enable = p.run(null, "-enableSKS");
			assertEquals(0, enable.code, enable.text);
			assertEncrypted(p, true);
			// Each file is sealed under an IV of its own, kept at the file's start.
			assertFalse(Arrays.equals(Arrays.copyOf(Files.readAllBytes(p.dir.resolve("data/instance.encp")), 25),
					Arrays.copyOf(Files.readAllBytes(p.dir.resolve("data/shared.encp")), 25)));
			// A new process finds the key on the device and reads the admin port (default 8080) from instance.encp.
			SsoConnectProcess.Result show = p.run(null, "-show");
			assertEquals(0, show.code, show.text);
			assertTrue(show.text.contains("Admin URL: http://127.0.0.1:" + p.adminPort + "\n"), show.text);
			SsoConnectProcess.Result disable = p.run(null, "-disableSKS");
			assertEquals(0, disable.code, disable.text);
			assertEncrypted(p, false);
			// The plain files stay the current ones at the next start.
			Files.writeString(p.dir.resolve("data/shared.properties"), "map_first_name=Given\n", StandardOpenOption.APPEND);
			assertEquals(0, p.run(null, "-show").code);
			assertEquals("Given", load(p, "data/shared.properties").getProperty("map_first_name"));
		}
	}

	@Test
	void inaccessibleStorageIsRefused() throws Exception {
		try (SsoConnectProcess p = program(SecureKeyStorageType.MockInaccessible, null)) {
			SsoConnectProcess.Result enable = p.run(null, "-enableSKS");
			assertEquals(1, enable.code, enable.text);
			assertTrue(enable.text.contains("Mock Inaccessible HSM: Failing to open the HSM on purpose"), enable.text);
			assertTrue(enable.text.contains("Unable to open the HSM.  Unable to start."), enable.text);
			assertEncrypted(p, false);
		}
	}

	@Test
	void keyThatCannotBeStoredLeavesTheFilesPlain() throws Exception {
		try (SsoConnectProcess p = program(SecureKeyStorageType.Luna, SLOT_PASSWORD)) {
			// Without the certificate key store the new key is not stored on the device.
			Files.delete(p.dir.resolve("data/sso_keystore.jks"));
			SsoConnectProcess.Result enable = p.run(null, "-enableSKS");
			assertEquals(1, enable.code, enable.text);
			assertEncrypted(p, false);
		}
	}

	@Test
	void wrongLunaPasswordIsRefused() throws Exception {
		try (SsoConnectProcess p = program(SecureKeyStorageType.Luna, "not-the-slot-password")) {
			SsoConnectProcess.Result enable = p.run(null, "-enableSKS");
			assertEquals(1, enable.code, enable.text);
			assertTrue(enable.text.contains("Caused by: com.safenetinc.luna.exception.LunaException: Login to slot:1 failed"), enable.text);
			assertTrue(enable.text.contains("Unable to open the HSM.  Unable to start."), enable.text);
			assertEncrypted(p, false);
		}
	}

	/** The handler answers first and then initializes the configuration again, which turns SKS on or off. */
	private static void awaitEncrypted(SsoConnectProcess p, boolean encrypted) throws Exception {
		for (int i = 0; i < 100 && !List.of("instance.encp", "shared.encp", "instance.properties", "shared.properties").stream()
				.allMatch(f -> Files.exists(p.dir.resolve("data/" + f)) == (encrypted == f.endsWith("encp"))); i++) {
			Thread.sleep(200);
		}
		assertEncrypted(p, encrypted);
	}

	@Test
	void saveSettingsTurnsLunaStorageOnAndOff() throws Exception {
		try (SsoConnectProcess p = program(null, null)) {
			p.start();
			String fields = new JSONArray()
					.put(new JSONObject().put("long_name", "secure_key_storage.type").put("value", SecureKeyStorageType.Luna.getLongName()))
					.put(new JSONObject().put("long_name", "secure_key_storage.enabled").put("value", "true"))
					.put(new JSONObject().put("long_name", "secure_key_storage.Luna.password").put("value", SLOT_PASSWORD)).toString();
			SsoConnectProcess.Result save = p.postMultipart("/save_settings", "sks_properties", fields,
					"sso_endpoint_preference", "post", "slo_endpoint_preference", "post");
			assertEquals("success", new JSONObject(save.text).getString("result"), save.text);
			awaitEncrypted(p, true);
			assertEquals("Luna", load(p, "data/sks.properties").getProperty("secure_key_storage.type"));
			assertEquals(Base64.getEncoder().encodeToString(SLOT_PASSWORD.getBytes(StandardCharsets.UTF_8)),
					load(p, "data/sks.properties").getProperty("secure_key_storage.Luna.password"));
			p.stop();

			JSONObject properties = new JSONObject(p.start().get("/properties").text);
			assertEquals("mail", properties.getString("map_email"));
			// The admin page sends the SKS properties back as /properties shows them, with the edited values.
			JSONArray sks = new JSONArray();
			Properties shown = new Properties();
			for (Object entry : properties.getJSONArray("sks_properties")) {
				JSONObject property = (JSONObject) entry;
				shown.setProperty(property.getString("long_name"), property.getString("value"));
				sks.put(new JSONObject().put("long_name", property.getString("long_name")).put("value",
						property.getString("long_name").equals("secure_key_storage.enabled") ? "false" : property.getString("value")));
			}
			assertEquals("true", shown.getProperty("secure_key_storage.enabled"));
			assertEquals(SLOT_PASSWORD, shown.getProperty("secure_key_storage.Luna.password"));
			assertEquals("256", shown.getProperty("secure_key_storage.Luna.AESBitLength"));

			save = p.postMultipart("/save_settings", "sks_properties", sks.toString(),
					"sso_endpoint_preference", "post", "slo_endpoint_preference", "post");
			assertEquals("success", new JSONObject(save.text).getString("result"), save.text);
			awaitEncrypted(p, false);
		}
	}

	/** Runs SKSManager.main to its end in the working directory, which is on its class path (it reads data/sks.properties from there). */
	private static void sksManager(SsoConnectProcess p, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path") + File.pathSeparator + ".", SKSManager.class.getName()));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).directory(p.dir.toFile()).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue(), output);
		assertFalse(output.contains("Exception"), output);
	}

	@Test
	void sksManagerMainEnablesReopensAndDisables() throws Exception {
		try (SsoConnectProcess p = program(SecureKeyStorageType.Mock, null)) {
			// sks.properties as the service writes it, with the service provider id of the key label
			Files.writeString(p.dir.resolve("data/sks.properties"), "sso_service_provider_id=4242\n", StandardOpenOption.APPEND);
			sksManager(p, "-enableSKS");
			assertEncrypted(p, true);
			sksManager(p);
			assertEncrypted(p, true);
			sksManager(p, "-disableSKS");
			assertEncrypted(p, false);
		}
	}
}
