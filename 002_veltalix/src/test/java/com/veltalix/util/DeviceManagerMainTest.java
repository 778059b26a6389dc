package com.veltalix.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * DeviceManager.main, the round trips of device tokens and keys through devices.json in the data folder it names
 * (/Users/exampleuser/keeperSSO/data/). It needs that file absent at the start, since its first pass expects no
 * saved entries; the test removes what the run leaves behind.
 */
class DeviceManagerMainTest {

	@Test
	void mainRunsToAllTestsPassed() throws Exception {
		Path data = Path.of("/Users/exampleuser/keeperSSO/data");
		Path created = data;
		while (created.getParent() != null && !Files.exists(created.getParent())) {
			created = created.getParent();
		}
		boolean existed = Files.exists(data);
		Files.deleteIfExists(data.resolve("devices.json"));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			DeviceManager.main(new String[0]);
		} finally {
			System.setOut(out);
			Files.deleteIfExists(data.resolve("devices.json"));
			if (!existed) {
				try (Stream<Path> paths = Files.walk(created)) {
					for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
						Files.delete(p);
					}
				}
			}
		}
		String text = printed.toString(StandardCharsets.UTF_8);
		assertTrue(text.contains("If you see this, all tests passed."), text);
		assertTrue(text.contains("sso_user_03@test.example"), text);
	}
}
