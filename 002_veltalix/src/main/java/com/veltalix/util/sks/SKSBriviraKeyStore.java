/*
 * Key store wrapper for the AWSv2 storage type, backed by an HSM keystore that is loaded without a
 * password. New AES keys are generated in software by a KeyGenerator and then imported into the
 * HSM under a label, and storeKey only confirms that an alias already exists there. It also
 * overrides the AAD string that SKSFiles uses when encrypting and decrypting files for this type.
 */
package com.veltalix.util.sks;

import com.brivira.cfm2.ImportKey;
import com.brivira.key.parameter.BriviraKeyGenAlgorithmParameterSpec;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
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

public class SKSBriviraKeyStore extends SKSAbstractKeyStore {

    private static final Logger logger = LogManager.getLogger(SKSBriviraKeyStore.class);
    private static final Properties MY_DEFAULT_PROPERTIES = new Properties();

    public SKSBriviraKeyStore(Properties _properties) {
        super(SecureKeyStorageType.AWSv2, _properties);
    }

    public static Properties getDefaultProperties() {
        // Starts from a copy of the base defaults so callers can change the result without
        // touching DEFAULT_PROPERTIES; entries from MY_DEFAULT_PROPERTIES then override same-named
        // keys.
        Properties allDefaults = (Properties) DEFAULT_PROPERTIES.clone();

        Enumeration<Object> propertyNames = MY_DEFAULT_PROPERTIES.keys();
        while (propertyNames.hasMoreElements()) {
            Object key = propertyNames.nextElement();
            allDefaults.put(key, MY_DEFAULT_PROPERTIES.get(key));
        }
        return allDefaults;
    }

    @Override
    public void initialize(KeyStore _keystore) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException, SecureKeyStorageException {
        // no password for Brivira keystore
        _keystore.load(null, null);
        // load(null, null) must succeed before the keystore is kept, so a load failure leaves the
        // store uninitialized.
        keystore = _keystore;
        initialized = true;
    }

    @Override
    public Key createEncryptionKey(String defaultBitLengthStr, String keyLabel) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, InvalidKeyException {
        // the configured bit length wins over the given default
        String bitLengthStr = Optional.ofNullable(getProperty("AESBitLength")).orElse(defaultBitLengthStr);
        // For example, with AESBitLength unset and a default of "128" the key is 128 bits; a
        // non-numeric value throws NumberFormatException here.
        int aesBitLength = Integer.parseInt(bitLengthStr);
        logger.debug("Generating an AES Encryption key of length " + aesBitLength);

        logger.debug("Getting the AES Generator");
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        logger.debug("Initializing the key generator");
        keyGenerator.init(aesBitLength);

        logger.debug(String.format("Generating an AES %d-bit key", aesBitLength));
        Key key = keyGenerator.generateKey();
        BriviraKeyGenAlgorithmParameterSpec spec = new BriviraKeyGenAlgorithmParameterSpec(keyLabel, true, true);
        // The imported key replaces the software-generated one and is what the caller gets back.
        key = ImportKey.importKey(key, spec);
        logger.debug("Stored key '{}' in {}", keyLabel, sksType.getName());
        return key;
    }

    @Override
    public Key storeKey(Key key, String keyName, char[] password, java.security.cert.Certificate[] certificateChain) throws KeyStoreException {
        // Nothing is written: only the alias is checked, and the password and certificate chain
        // are not used.
        if (keystore.containsAlias(keyName)) {
            return key;
        } else {
            logger.debug("Key {} not found on {} HSM!", keyName, sksType.getName());
            throw new KeyStoreException("Key " + keyName + " not found on " + sksType.getName() + " HSM");
        }
    }

    @Override
    public String getAAD() {
        // Overrides the base AAD, so files encrypted for this type cannot be decrypted through a
        // store that uses the base value, and the reverse.
        return "KS1991SK19KSK91S";
    }

}
