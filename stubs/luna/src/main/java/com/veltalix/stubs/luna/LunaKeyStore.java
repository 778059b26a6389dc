/*
 * Stand-in for the Luna HSM vendor's JCA provider, used for development and tests only; it is not the
 * vendor's provider and keeps its keys in a plain file.
 */
package com.veltalix.stubs.luna;

import com.safenetinc.luna.exception.LunaException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key store type "Luna": the secret keys of one HSM slot, by label. {@code load} logs in to the slot
 * named by the stream ("slot:&lt;n&gt;") with the password and throws {@link LunaException} when the slot
 * or the password is wrong. Keys set in the store are written at once to the slot's file, and read
 * back by the next login, also in another process.
 * <p>
 * Settings (see {@link LunaProvider#setting}): {@code luna.stub.slot} (default 1), {@code luna.stub.password}
 * (the slot password; no login succeeds without it), {@code luna.stub.store} (the file, default
 * luna-stub-keys.properties in the working directory).
 */
public final class LunaKeyStore extends KeyStoreSpi {
	private final Properties keys = new Properties();
	private Path storeFile;

	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException {
		String slot = stream == null ? "" : new String(stream.readAllBytes(), StandardCharsets.UTF_8).trim();
		if (!slot.equals("slot:" + LunaProvider.setting("slot", "1"))) {
			throw new LunaException("No such slot: " + slot);
		}
		String slotPassword = LunaProvider.setting("password", null);
		if (slotPassword == null || password == null || !slotPassword.equals(new String(password))) {
			throw new LunaException("Login to " + slot + " failed: wrong password");
		}
		storeFile = Paths.get(LunaProvider.setting("store", "luna-stub-keys.properties"));
		keys.clear();
		if (Files.exists(storeFile)) {
			try (Reader in = Files.newBufferedReader(storeFile, StandardCharsets.UTF_8)) {
				keys.load(in);
			}
		}
	}

	/** The key labelled alias, or null; keys have no password of their own. */
	@Override
	public Key engineGetKey(String alias, char[] password) {
		String record = keys.getProperty(alias);
		if (record == null) {
			return null;
		}
		int colon = record.indexOf(':');
		return new SecretKeySpec(Base64.getDecoder().decode(record.substring(colon + 1)), record.substring(0, colon));
	}

	/** Keeps a secret key under the label alias on the slot; the password and chain are not used. */
	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		if (!(key instanceof SecretKey) || key.getEncoded() == null) {
			throw new KeyStoreException("Only secret keys can be stored on the slot");
		}
		keys.setProperty(alias, key.getAlgorithm() + ":" + Base64.getEncoder().encodeToString(key.getEncoded()));
		try {
			if (storeFile.getParent() != null) {
				Files.createDirectories(storeFile.getParent());
			}
			try (Writer out = Files.newBufferedWriter(storeFile, StandardCharsets.UTF_8)) {
				keys.store(out, "Luna HSM stand-in: keys of slot " + LunaProvider.setting("slot", "1"));
			}
		} catch (IOException e) {
			throw new KeyStoreException("Unable to keep the key on the slot", e);
		}
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("Not supported by the stand-in");
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		throw new KeyStoreException("Not supported by the stand-in");
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		throw new KeyStoreException("Not supported by the stand-in");
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		return null;
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		return null;
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		return null;
	}

	@Override
	public Enumeration<String> engineAliases() {
		return Collections.enumeration(keys.stringPropertyNames());
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return keys.containsKey(alias);
	}

	@Override
	public int engineSize() {
		return keys.size();
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		return keys.containsKey(alias);
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return false;
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		return null;
	}

	/** Keys are written to the slot's file as they are set; there is nothing left to write. */
	@Override
	public void engineStore(OutputStream stream, char[] password) {
	}
}
