package com.veltalix.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltalix.SsoConnectProcess;

import java.io.FileReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The start, as SsoConnect starts the program: a working directory with no settings yet (only the admin port
 * chosen for the test), the admin server up, and a stop signal.
 */
class SsoConnectStartTest {

	@Test
	void startsInAnEmptyWorkingDirectoryAndStopsOnASignal() throws Exception {
		try (SsoConnectProcess p = new SsoConnectProcess()) {
			p.start();
			assertTrue(Files.size(p.dir.resolve("data/sso_connect.sql")) > 0);
			// The database's schema version is kept in its user_version.
			try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + p.dir.resolve("data/sso_connect.sql"));
					ResultSet version = db.createStatement().executeQuery("PRAGMA user_version")) {
				assertEquals(3, version.getInt(1));
			}
			Properties instance = new Properties();
			try (FileReader in = new FileReader(p.dir.resolve("data/instance.properties").toFile())) {
				instance.load(in);
			}
			assertEquals("0", instance.getProperty("sso_instance_id"));
			assertEquals(44, instance.getProperty("transmission_key").length());

			// SIGTERM ends the JVM with 128+15.
			assertEquals(143, p.stop());
		}
	}
}
