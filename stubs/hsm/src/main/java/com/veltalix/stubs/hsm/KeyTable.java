/*
 * Stand-in for the hardware security module behind the caviumjca native library, used for
 * development and tests only; it is not the real device. The key table of the emulated partition.
 */
package com.veltalix.stubs.hsm;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Keys by handle. Token (persistent) keys are also written to the store file, when one is set, and
 * read back when the device starts; session keys last until the device restarts.
 */
final class KeyTable {
	private final Map<Long, KeyObject> keys = new TreeMap<>();
	private final Path storeFile;
	private long nextHandle = 1;

	KeyTable(Path storeFile) throws IOException {
		this.storeFile = storeFile;
		if (storeFile != null && Files.exists(storeFile)) {
			Properties records = new Properties();
			try (Reader in = Files.newBufferedReader(storeFile, StandardCharsets.UTF_8)) {
				records.load(in);
			}
			for (String name : records.stringPropertyNames()) {
				long handle = Long.parseLong(name);
				keys.put(handle, KeyObject.fromRecord(handle, records.getProperty(name)));
				nextHandle = Math.max(nextHandle, handle + 1);
			}
		}
	}

	KeyObject add(int keyClass, int keyType, String label, boolean token, boolean extractable, boolean local,
			byte[] value, int nid) throws IOException {
		KeyObject key = new KeyObject(nextHandle++, keyClass, keyType, label, token, extractable, local, value, nid);
		keys.put(key.handle, key);
		if (token) {
			save();
		}
		return key;
	}

	KeyObject get(long handle) throws DeviceException {
		KeyObject key = keys.get(handle);
		if (key == null) {
			throw new DeviceException(HsmDevice.RET_INVALID_OBJ_HANDLE);
		}
		return key;
	}

	void remove(long handle) throws DeviceException, IOException {
		boolean token = get(handle).token;
		keys.remove(handle);
		if (token) {
			save();
		}
	}

	void persist(long handle) throws DeviceException, IOException {
		get(handle).token = true;
		save();
	}

	/** Handle of the first key with this label, or 0. */
	long find(String label) {
		for (KeyObject key : keys.values()) {
			if (key.label.equals(label)) {
				return key.handle;
			}
		}
		return 0;
	}

	/** Handles of the keys that pass the filters; -1 or null means any. */
	List<Long> search(int keyClass, int keyType, byte location, String label) {
		List<Long> found = new ArrayList<>();
		for (KeyObject key : keys.values()) {
			if ((keyClass == -1 || key.keyClass == keyClass) && (keyType == -1 || key.keyType == keyType)
					&& (location == -1 || key.token == (location == 1))
					&& (label == null || key.label.equals(label))) {
				found.add(key.handle);
			}
		}
		return found;
	}

	private void save() throws IOException {
		if (storeFile == null) {
			return;
		}
		Properties records = new Properties();
		for (KeyObject key : keys.values()) {
			if (key.token) {
				records.setProperty(Long.toString(key.handle), key.toRecord());
			}
		}
		if (storeFile.getParent() != null) {
			Files.createDirectories(storeFile.getParent());
		}
		Path tmp = storeFile.resolveSibling(storeFile.getFileName() + ".tmp");
		try (Writer out = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
			records.store(out, "HSM stand-in token keys (development and tests only)");
		}
		Files.move(tmp, storeFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}
}
