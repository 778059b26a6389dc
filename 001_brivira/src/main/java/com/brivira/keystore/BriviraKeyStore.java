package com.brivira.keystore;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.LoginManager;
import com.brivira.cfm2.Util;
import com.brivira.key.BriviraAESKey;
import com.brivira.key.BriviraDES3Key;
import com.brivira.key.BriviraECPrivateKey;
import com.brivira.key.BriviraECPublicKey;
import com.brivira.key.BriviraKey;
import com.brivira.key.BriviraKeyAttributes;
import com.brivira.key.BriviraRSAPrivateKey;
import com.brivira.key.BriviraRSAPublicKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Key store type "Brivira": the keys of the HSM partition, with their labels as aliases. Keys are
 * put on the HSM by generating or importing them; this store finds, lists and deletes them. It
 * holds no certificates and has no file, and passwords are not used.
 */
public class BriviraKeyStore extends KeyStoreSpi {
	private static final Logger logger = LogManager.getLogger("BriviraKeyStore");

	/**
	 * Opens the HSM session (credentials as for LoginManager.login()), so a refused login shows
	 * here. The stream and password are not used.
	 */
	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException {
		try {
			LoginManager manager = LoginManager.getInstance();
			if (!manager.isLoggedIn()) {
				manager.login();
			}
		} catch (CFM2Exception | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Returns the key labelled alias, or null when the HSM has none. Other HSM failures are
	 * thrown as UnrecoverableKeyException.
	 */
	@Override
	public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
		try {
			long handle = findHandle(alias);
			return (handle == 0) ? null : keyOf(handle);
		} catch (CFM2Exception e) {
			UnrecoverableKeyException failure = new UnrecoverableKeyException(e.getMessage());
			failure.initCause(e);
			throw failure;
		}
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		try {
			return findHandle(alias) != 0;
		} catch (CFM2Exception e) {
			logger.catching(e);
			return false;
		}
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		return engineContainsAlias(alias);
	}

	@Override
	public Enumeration<String> engineAliases() {
		Vector<String> labels = new Vector<String>();
		try {
			Util.findAllLabels(labels);
		} catch (CFM2Exception e) {
			logger.catching(e);
		}
		return labels.elements();
	}

	@Override
	public int engineSize() {
		try {
			return Util.findKeyCount();
		} catch (CFM2Exception e) {
			logger.catching(e);
			return 0;
		}
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		try {
			long handle = findHandle(alias);
			if (handle != 0) {
				Util.deleteKey(keyOf(handle));
			}
		} catch (CFM2Exception e) {
			throw new KeyStoreException(e);
		}
	}

	/**
	 * Handle of the key labelled alias; 0 when there is none (KEY_NOT_FOUND). Other HSM failures
	 * are thrown.
	 */
	private static long findHandle(String alias) throws CFM2Exception {
		long[] handle = new long[1];
		try {
			Util.findKey(alias, handle);
		} catch (CFM2Exception e) {
			if (e.getStatus() == Util.KEY_NOT_FOUND) {
				return 0;
			}
			throw e;
		}
		return handle[0];
	}

	/**
	 * The key class follows the key's class and type attributes.
	 */
	private static BriviraKey keyOf(long handle) throws CFM2Exception {
		BriviraKeyAttributes attributes = new BriviraKeyAttributes(Util.getKeyAttributes(handle));
		boolean isPublic = attributes.getKeyClass() == BriviraKeyAttributes.CLASS_PUBLIC_KEY;
		switch (attributes.getKeyType()) {
			case BriviraKeyAttributes.KEY_TYPE_AES:
				return new BriviraAESKey(handle, attributes);
			case BriviraKeyAttributes.KEY_TYPE_DES3:
				return new BriviraDES3Key(handle, attributes);
			case BriviraKeyAttributes.KEY_TYPE_RSA:
				return isPublic ? new BriviraRSAPublicKey(handle, attributes) : new BriviraRSAPrivateKey(handle, attributes);
			case BriviraKeyAttributes.KEY_TYPE_EC:
				return isPublic ? new BriviraECPublicKey(handle, attributes) : new BriviraECPrivateKey(handle, attributes);
			default:
				throw new CFM2Exception(Util.KEY_NOT_FOUND, "BriviraKeyStore: unsupported key type");
		}
	}

	/** No certificates are held. */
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
	public boolean engineIsCertificateEntry(String alias) {
		return false;
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		return null;
	}

	/** Keys are put on the HSM with the key generators or ImportKey, not through this store. */
	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
			throws KeyStoreException {
		throw new KeyStoreException("Brivira key store: import or generate keys on the HSM instead");
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("Brivira key store: import or generate keys on the HSM instead");
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		throw new KeyStoreException("Brivira key store holds no certificates");
	}

	/** The keys live on the HSM; there is nothing to write. */
	@Override
	public void engineStore(OutputStream stream, char[] password) {
	}
}
