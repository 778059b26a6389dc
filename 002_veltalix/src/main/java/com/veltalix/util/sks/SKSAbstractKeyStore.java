/*
 * Shared base for secure key store wrappers: it holds a storage type, a JCA KeyStore, a Properties
 * set and a name-to-Key cache, and leaves initialize, storeKey and createEncryptionKey to
 * subclasses. Subclasses set keystore in initialize, and getKey then reads through the cache into
 * that keystore, so initialize or setKeystore must run before any lookup. reset drops the cache
 * and keystore but keeps type and properties, while resetAll also empties the properties and
 * clears the type.
 */
package com.veltalix.util.sks;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class SKSAbstractKeyStore implements SKSKeyStore {

    private static final Logger logger = LogManager.getLogger(SKSAbstractKeyStore.class);

    /**
     * Supplies the format and provider names returned by getFormat and getProviderName; it is null
     * after resetAll.
     */
    protected SecureKeyStorageType sksType;
    protected KeyStore keystore;
    protected Properties properties;
    /**
     * True once a keystore is in place; set by initialize, by setKeystore when a type is set, and
     * by setInitialized, and cleared by reset.
     */
    protected boolean initialized;
    /**
     * Keys already fetched, by name; filled only by getKey and emptied by reset.
     */
    protected Map<String, Key> keys;

    // never put real passwords here!
    public static final Properties DEFAULT_PROPERTIES = new Properties();
    static {
        // SKSBriviraKeyStore clones this set for its defaults, so these keys are among those that
        // loadDeviceProperties looks up for that type.
        DEFAULT_PROPERTIES.setProperty("AESBitLength", "256");
        DEFAULT_PROPERTIES.setProperty("certificateKeyStore.file", "sso_keystore.jks");
        DEFAULT_PROPERTIES.setProperty("certificateKeyStore.password", "");
    }

    public SKSAbstractKeyStore(SecureKeyStorageType _sksType, Properties _properties) {
        initialized = false;
        keys = new HashMap<>();
        sksType = _sksType;
        // The given Properties object is kept by reference, so setProperty and resetAll change the
        // caller's object too.
        properties = _properties;
        keystore = null;
        initialized = false;
    }

    @Override
    public String toString() {
        // A store without a keystore or type yet (new, or after reset()) shows null for them.
        StringBuilder buff = new StringBuilder();
        buff.append("       SKS type: " + (sksType == null ? null : sksType.getName()) + "\n");
        buff.append("       keystore: " + keystore + "\n");
        buff.append("    initialized: " + initialized + "\n");
        buff.append(" num properties: " + properties.size() + "\n");
        buff.append("       provider: " + (keystore == null ? null : keystore.getProvider().getName()) + "\n");
        buff.append("           type: " + (keystore == null ? null : keystore.getType()) + "\n");
        buff.append("    stored keys: " + keys.size());

        return buff.toString();
    }

    @Override
    public abstract void initialize(KeyStore keyStore) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException, SecureKeyStorageException;

    @Override
    public void reset() {
        // Type and properties survive a reset, so initialize or setKeystore can bring the store
        // back without reloading its settings.
        keys.clear();
        keystore = null;
        initialized = false;
    }

    @Override
    public void resetAll() {
        reset();
        // Clears the held Properties object in place rather than replacing it, so any other holder
        // of that object sees it emptied.
        properties.clear();
        sksType = null;
    }

    @Override
    public Key getKey(String keyName, char[] password) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
        logger.debug("Looking for key: {}", keyName);
        // A cache hit returns at once, without consulting the keystore or the password given.
        Key theKey = keys.get(keyName);
        if (theKey != null) {
            return theKey;
        }

        // On a miss the keystore must already be set; a null result is not cached, so a later call
        // asks the keystore again.
        theKey = keystore.getKey(keyName, password);
        if (theKey != null) {
            keys.put(keyName, theKey);
        }
        logger.debug("key " + ((theKey == null) ? "not found" : "found"));
        return theKey;
    }

    @Override
    public abstract Key storeKey(Key key, String keyName, char[] password, java.security.cert.Certificate[] certificateChain) throws KeyStoreException;

    @Override
    public abstract Key createEncryptionKey(String defaultBitLengthStr, String keyLabel) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, InvalidKeyException;

    @Override
    public String getFormat() {
        // Both format and provider come from the storage type, so these need sksType to be set.
        return sksType.getFormat();
    }

    @Override
    public String getProviderName() {
        return sksType.getProvider();
    }

    @Override
    public String getAAD() {
        // Fixed additional authenticated data that SKSFiles feeds to AES/GCM; a file encrypted
        // under one AAD decrypts only with the same AAD, and subclasses may override it.
        return "KS19";
    }

    @Override
    public SecureKeyStorageType getSksType() {
        return sksType;
    }

    @Override
    public void setSksType(SecureKeyStorageType _sksType) {
        sksType = _sksType;
    }

    @Override
    public KeyStore getKeystore() {
        return keystore;
    }

    @Override
    public void setKeystore(KeyStore _keystore) {
        keystore = _keystore;
        // A keystore alone does not count as initialized; without a type the flag stays false.
        initialized = sksType != null;
    }

    @Override
    public Properties getProperties() {
        return properties;
    }

    @Override
    public void setProperties(Properties _properties) {
        properties = _properties;
    }

    @Override
    public String getProperty(String propname) {
        return properties.getProperty(propname);
    }

    @Override
    public String setProperty(String propname, String value) {
        // Returns the value just set, not the previous value that Properties.setProperty reports.
        properties.setProperty(propname, value);
        return value;
    }

    @Override
    public boolean containsProperty(String propname) {
        return properties.containsKey(propname);
    }

    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void setInitialized(boolean isInitialized) {
        initialized = isInitialized;
    }

}
