/*
 * Runs the built program as a child process through SsoConnectProcess, with no cloud login, and
 * checks each command-line action by its exit code, its console text and the files it leaves in
 * the working directory. Each test owns one process object in try-with-resources and writes the
 * files an action needs into p.dir/data before calling p.run, such as a keystore made by the JDK's
 * keytool and properties files. It then reads those files again to check what the action changed
 * or left alone.
 */
package com.veltalix.sso;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltalix.SsoConnectProcess;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * The command-line actions that need no cloud login, as a user runs them: version, show and export. The
 * ones that log in (-c, -sync, -&lt;setting&gt;) are tested against the cloud stand-in.
 */
class LocalCommandLineTest {

	@Test
	void versionShowAndUsage() throws Exception {
		try (SsoConnectProcess p = new SsoConnectProcess()) {
			SsoConnectProcess.Result version = p.run(null, "-version");
			assertEquals(0, version.code, version.text);
			// The trailing newline makes this match a whole line: "Build: 12" would not match
			// "Build: 1\n".
			assertTrue(version.text.contains("Version: o14.0.0, Build: 1\n"), version.text);
			// Jetty and OpenSAML log through SLF4J into logs/, not to the console.
			assertFalse(version.text.contains("SLF4J"), version.text);

			SsoConnectProcess.Result show = p.run(null, "-show");
			assertEquals(0, show.code, show.text);
			// The URL carries the admin port chosen for this process, and the not-initialized line
			// must follow it directly, so the order of the two lines is checked as well.
			assertTrue(show.text.contains("Admin URL: http://127.0.0.1:" + p.adminPort + "\nSSO Connect Not Initialized\n"), show.text);

			SsoConnectProcess.Result wrong = p.run(null, "-show", "-version");
			// Two actions in one call are refused with exit code 1, and the usage text comes first
			// in the output.
			assertEquals(1, wrong.code);
			assertTrue(wrong.text.startsWith("Only one action at a time.\nUsage:"), wrong.text);
		}
	}

	@Test
	void anUnreadableInstanceFileIsNotReplaced() throws Exception {
		try (SsoConnectProcess p = new SsoConnectProcess()) {
			// keytool from the running JDK creates a JKS store with an RSA key under alias "sp",
			// and the test waits for it to exit with 0. Its store password must match
			// key_store_password in shared.properties, written below.
			Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-keystore", p.dir.resolve("data/sso_keystore.jks").toString(), "-storetype", "JKS",
					"-storepass", "secret12", "-keypass", "secret12", "-alias", "sp", "-keyalg", "RSA", "-dname", "CN=localhost")
					.redirectErrorStream(true).start();
			assertEquals(0, keytool.waitFor());
			Files.writeString(p.dir.resolve("data/shared.properties"), "key_store_password=secret12\n");
			Files.writeString(p.dir.resolve("data/sks.properties"), "secure_key_storage.type=Mock\n");
			// The Mock type lets -enableSKS encrypt without a device, and it leaves
			// data/instance.encp for the next step to damage.
			SsoConnectProcess.Result enable = p.run(null, "-enableSKS");
			assertEquals(0, enable.code, enable.text);
			// The encrypted instance file cut short: it no longer decrypts.
			Path encrypted = p.dir.resolve("data/instance.encp");
			// Keeps every byte but the last, so a 400-byte file becomes 399. The int cast assumes
			// the file is under 2 GB.
			byte[] damaged = Arrays.copyOf(Files.readAllBytes(encrypted), (int) Files.size(encrypted) - 1);
			Files.write(encrypted, damaged);

			SsoConnectProcess.Result show = p.run(null, "-show");
			// The program must fail, leave the damaged bytes as they were and write no plain
			// instance.properties in their place.
			assertEquals(1, show.code, show.text);
			assertArrayEquals(damaged, Files.readAllBytes(encrypted));
			assertFalse(Files.exists(p.dir.resolve("data/instance.properties")), show.text);
		}
	}

	@Test
	void exportWritesTheSpMetadataOfTheKeystore() throws Exception {
		try (SsoConnectProcess p = new SsoConnectProcess()) {
			// The SSO key request goes to this machine, where no cloud answers; the export goes on without it.
			Files.writeString(p.dir.resolve("hosts"), "127.0.0.1 veltalix.com\n");
			// jdk.net.hosts.file makes the child JVM resolve names from this file, so the host in
			// it resolves to the loopback address. It is added before p.run because options apply
			// to the process that run starts.
			p.jvmOptions.add("-Djdk.net.hosts.file=" + p.dir.resolve("hosts"));
			Path keystore = p.dir.resolve("data/sso_keystore.jks");
			Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-keystore", keystore.toString(), "-storetype", "JKS", "-storepass", "secret12",
					"-keypass", "secret12", "-alias", "sp", "-keyalg", "RSA", "-dname", "CN=localhost")
					.redirectErrorStream(true).start();
			assertEquals(0, keytool.waitFor());
			Files.writeString(p.dir.resolve("data/shared.properties"),
					"key_store_password=secret12\nsso_connect_host=localhost\nsso_ssl_port=18843\n");

			// The relative name is resolved against p.dir, as the printed path shows.
			SsoConnectProcess.Result export = p.run(null, "-export", "sp.xml");
			assertEquals(0, export.code, export.text);
			assertTrue(export.text.contains("SSO Connect service provider XML written to: " + p.dir.resolve("sp.xml")), export.text);
			String xml = Files.readString(p.dir.resolve("sp.xml"));
			assertTrue(xml.contains("entityID=\"https://localhost:18843/sso-connect\""), xml);
			assertTrue(xml.contains("Location=\"https://localhost:18843/sso-connect/saml/sso\""), xml);
			KeyStore ks = KeyStore.getInstance("JKS");
			try (FileInputStream in = new FileInputStream(keystore.toFile())) {
				ks.load(in, "secret12".toCharArray());
			}
			// The encoder writes Base64 without line breaks, so the XML has all whitespace
			// stripped before comparing, which also matches a certificate the writer wrapped.
			String certificate = Base64.getEncoder().encodeToString(ks.getCertificate("sp").getEncoded());
			assertTrue(xml.replaceAll("\\s", "").contains("<ds:X509Certificate>" + certificate + "</ds:X509Certificate>"), xml);
		}
	}
}
