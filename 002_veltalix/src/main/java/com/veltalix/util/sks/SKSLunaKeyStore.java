/*
 * Opens a Luna key store on a configured slot, stores keys in it and generates AES keys through
 * the device's provider. getDefaultProperties lays the device defaults over the common defaults,
 * and the constructor hands the properties to the base class. initialize must succeed before
 * storeKey is called, because storeKey writes through the keystore field that only initialize
 * sets. createEncryptionKey takes the bit length from the properties, falling back to the caller's
 * default, and uses the provider that getProviderName names.
 */
package com.veltalix.util.sks;

import com.google.common.base.Strings;
import com.safenetinc.luna.exception.LunaException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Optional;
import java.util.Properties;

import javax.crypto.KeyGenerator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SKSLunaKeyStore extends SKSAbstractKeyStore {
	private static final Logger logger = LogManager.getLogger(SKSLunaKeyStore.class);
	
	private static final Properties MY_DEFAULT_PROPERTIES = new Properties();
	static {
		// device-specific defaults, merged over the common defaults in getDefaultProperties()
		MY_DEFAULT_PROPERTIES.setProperty("slot", "1");
		MY_DEFAULT_PROPERTIES.setProperty("password", "");
	}
	
	public SKSLunaKeyStore(final Properties _properties) {
		super (SecureKeyStorageType.Luna, _properties);
	}
	
	public static Properties getDefaultProperties() {
		// The shared defaults are cloned so they are never changed; put replaces any common key
		// that has the same name as a device key.
		Properties allDefaults = (Properties) SKSAbstractKeyStore.DEFAULT_PROPERTIES.clone();
		Enumeration<Object> propertyNames = MY_DEFAULT_PROPERTIES.keys();
		while (propertyNames.hasMoreElements()) {
			Object key = propertyNames.nextElement();
			allDefaults.put(key, MY_DEFAULT_PROPERTIES.get(key));
		}
		return allDefaults;
	}
	
	@Override
	public void initialize(final KeyStore _keystore) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException, SecureKeyStorageException {
		// Both checks run before the flag is tested, so every missing value is logged before the
		// single KeyStoreException is thrown.
		boolean canInitialize = true;
		// check the required properties and establish the connection
		String slot = Optional.ofNullable(properties.getProperty("slot")).orElse("");
		String password = Optional.ofNullable(properties.getProperty("password")).orElse("");
		if (Strings.isNullOrEmpty(slot)) {
			canInitialize = false;
			logger.error("no 'slot' value specified for the " + sksType.getName() + " Secure Key Storage device");
		}
		if (Strings.isNullOrEmpty(password)) {
			canInitialize = false;
			logger.error("no 'password' value specified for the " + sksType.getName() + " Secure Key Storage device");
		}
		if (canInitialize) {
			// The slot is passed as stream content, so slot 1 becomes the text "slot:1"; getBytes
			// uses the platform default charset.
			ByteArrayInputStream slotInput = new ByteArrayInputStream(("slot:" + slot).getBytes()); 
			try {
				_keystore.load(slotInput, password.toCharArray());
			} catch (LunaException ex) {
				logger.error("Unable to login to the SKS.  Check the password and network connections");
				// When login fails, keystore and initialized are never set.
				throw new SecureKeyStorageException("Unable to login to the SKS: " + sksType.getName(), ex);
			}
			// This runs only after load has returned without an exception.
			this.keystore = _keystore;
			initialized = true;
		} else {
			throw new KeyStoreException("At least one missing configuration parameter for " + sksType.getName() + ", unable to open a connection.");
		}
	}

	
	@Override
	public Key storeKey(Key key, String keyName, char[] password, Certificate[] certificateChain) throws KeyStoreException {
		logger.debug("Storing the encryption key in the HSM...");
		logger.debug("  key      = " + key.toString());
		logger.debug("  name     = " + keyName);
		// Only the presence of the password and chain is logged, never their values.
		logger.debug("  password = " + (password == null ? "null" : "not null"));
		logger.debug("  chain    = " + (certificateChain == null ? "null" : "not null"));
		keystore.setKeyEntry(keyName, key, password, certificateChain);
		logger.debug("key stored");
		return key;
	}

	@Override
	public Key createEncryptionKey(String defaultBitLengthStr, String keyLabel)
			throws NoSuchAlgorithmException, NoSuchProviderException {
		// If AESBitLength is unset and the default is "256", a 256-bit key is made; text that is
		// not a number throws an unchecked NumberFormatException.
		String bitLengthStr = Optional.ofNullable(getProperty(SKSManager.AESBITLENGTH_PROPERTY)).orElse(defaultBitLengthStr);
		int aesBitLength = Integer.parseInt(bitLengthStr);
		logger.debug("Generating an AES Encryption key of length " + aesBitLength);
		logger.debug("Getting the AES Generator");
		KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", getProviderName());
		logger.debug("Initializing the key generator");
		keyGenerator.init(aesBitLength);
		logger.debug(String.format("Generating an AES %d-bit key", aesBitLength));
		return keyGenerator.generateKey();
	}

	@Override
	public String getProviderName() {
		return sksType.getName() + "Provider";
	}
}
