package com.veltalix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The developer checks kept in main methods, each run as a developer runs it: a JVM of its own.
 */
class DeveloperChecksTest {

	private static Process java(String mainClass) throws Exception {
		return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), mainClass).redirectErrorStream(true).start();
	}

	private static String output(Process process, int seconds) throws Exception {
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(seconds, TimeUnit.SECONDS), out);
		assertEquals(0, process.exitValue(), out);
		return out;
	}

	@Test
	void mainsRunToTheirEnd() throws Exception {
		// NetworkMonitor.main pings the cloud for 40 seconds (no network here: every ping fails), so it runs
		// while the other two do.
		Process monitor = java("com.veltalix.util.networkmonitor.NetworkMonitor");
		try {
			String properties = output(java("com.veltalix.util.ConfigurationProperty"), 30);
			assertTrue(properties.contains("long name: secure_key_storage.AWSv2.AESBitLength = 256"), properties);
			assertTrue(properties.contains("\"edit_name\": \"my-edit-name\""), properties);
			assertTrue(properties.strip().endsWith("aaa.bbb.ccc.ddd.eee -> ccc.ddd.eee"), properties);

			String states = output(java("com.veltalix.util.networkmonitor.NetworkMonitorStateManager"), 30);
			// Each legal step, refused step and warning is reported "OK: ..." when it behaves as expected.
			assertEquals(35, states.lines().count(), states);
			assertTrue(states.lines().allMatch(l -> l.startsWith("OK: ")), states);

			String pings = output(monitor, 90);
			JSONObject stats = new JSONObject(pings.substring(pings.lastIndexOf("{")));
			assertEquals(stats.getInt("messages sent"), stats.getInt("messages received") + stats.getInt("messages lost"));
			assertTrue(pings.contains("UNPLUG THE NETWORK CABLE"), pings);
		} finally {
			monitor.destroyForcibly();
		}
	}

	/**
	 * DeviceManager.main round-trips device tokens and keys through devices.json in the data folder it names
	 * (/Users/exampleuser/keeperSSO/data/). Its first pass expects no saved entries, so the file must be absent
	 * at the start; the test removes what the run leaves behind.
	 */
	@Test
	void deviceManagerMainRunsToAllTestsPassed() throws Exception {
		Path data = Path.of("/Users/exampleuser/keeperSSO/data");
		Path created = data;
		while (created.getParent() != null && !Files.exists(created.getParent())) {
			created = created.getParent();
		}
		boolean existed = Files.exists(data);
		Files.deleteIfExists(data.resolve("devices.json"));
		String text;
		try {
			text = output(java("com.veltalix.util.DeviceManager"), 60);
		} finally {
			Files.deleteIfExists(data.resolve("devices.json"));
			if (!existed) {
				try (Stream<Path> paths = Files.walk(created)) {
					for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
						Files.delete(p);
					}
				}
			}
		}
		assertTrue(text.contains("If you see this, all tests passed."), text);
		assertTrue(text.contains("sso_user_03@test.example"), text);
	}
}
