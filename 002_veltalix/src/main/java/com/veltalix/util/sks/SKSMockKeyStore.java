/*
 * Provides an in-memory secure key store for tests: initialize loads the supplied KeyStore empty
 * and marks this store ready, while the key methods keep one key and its label in instance fields
 * rather than in that KeyStore. A key comes from storeKey or, on first need, from a fixed hex
 * string turned into an AES SecretKeySpec. getKey creates that key on demand, so lookups work even
 * before any key was stored.
 */
package com.veltalix.util.sks;

import com.veltalix.util.ByteUtil;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Properties;

import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SKSMockKeyStore extends SKSAbstractKeyStore {

    private static final Logger logger = LogManager.getLogger(SKSMockKeyStore.class);
    
    public SKSMockKeyStore(Properties _properties) {
        super(SecureKeyStorageType.Mock, _properties);
    }
    
    @Override
    public void initialize(KeyStore _keystore) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException, SecureKeyStorageException {
        boolean canInitialize = true;
        if (canInitialize) {
            // load(null) sets the KeyStore up empty, with no stream or password; it runs before
            // the fields are set, so a failing load leaves this store uninitialized.
            _keystore.load(null);
            this.keystore = _keystore;
            this.initialized = true;
        } else {
            throw new KeyStoreException("At least one missing configuration parameter for " + sksType.getName() + ", unable to open a connection.");
        }
    }
    
    private static final Properties MY_DEFAULT_PROPERTIES = new Properties();
    
    public static Properties getDefaultProperties() {
        Properties allDefaults = (Properties)DEFAULT_PROPERTIES.clone();
        for (Enumeration<Object> propertyNames = MY_DEFAULT_PROPERTIES.keys(); propertyNames.hasMoreElements();) {
            Object key = propertyNames.nextElement();
            allDefaults.put(key, MY_DEFAULT_PROPERTIES.get(key));
        }
        return allDefaults;
    }
    
    private static final String KEY_HEX_STRING = "476690ba5c91dfb74a70a421e29292a7c433d26b5465d1f5eb4454b6195b89c5";
    
    private Key mockKey = null;
    /**
     * Label that getKey matches against; replaced by storeKey, or by createEncryptionKey when no
     * key is held yet.
     */
    private String mockKeyLabel = SKSManager.constructEncryptionKeyLabel();

    @Override
    public Key storeKey(Key key, String keyName, char[] password,
            Certificate[] certificateChain) throws KeyStoreException {
        mockKey = key;
        mockKeyLabel = keyName;
        logger.debug("Mock key stored: {}", mockKeyLabel);
        return key;
    }
    
    @Override
    public Key createEncryptionKey(String defaultBitLengthStr, String keyLabel) throws NoSuchAlgorithmException, NoSuchProviderException {
        if (mockKey == null) {
            byte[] keyBytes = ByteUtil.hexStringToBytes(KEY_HEX_STRING);
            mockKey = new SecretKeySpec(keyBytes, "AES");
            mockKeyLabel = keyLabel;
        }
        logger.debug("Mock Key: {}", mockKeyLabel);
        return mockKey;
    }

    @Override
    public Key getKey(String keyName, char[] password)
            throws UnrecoverableKeyException, KeyStoreException,
            NoSuchAlgorithmException {
        logger.debug("Retrieving encryption key named {}", keyName);
        // With no key held, the requested name becomes the label, so the first lookup of any name
        // succeeds; a NoSuchProviderException is only printed, and the label check below still
        // decides the result.
        if (mockKey == null) {
            try {
                createEncryptionKey(SKSManager.DEFAULT_AES_BIT_LENGTH, keyName);
            } catch (NoSuchProviderException ex) {
                ex.printStackTrace();
            }
        }
        // keyName must be non-null. Example: on a fresh instance getKey("a") returns the new key
        // labelled "a", and a later getKey("b") returns null.
        if (keyName.equals(mockKeyLabel)) {
            logger.debug("  key found");
            return mockKey;
        } else {
            logger.debug("  key not found");
            return null;
        }
    }
}
