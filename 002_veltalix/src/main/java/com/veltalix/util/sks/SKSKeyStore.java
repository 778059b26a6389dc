/*
 * Contract for a secure key store wrapper that pairs a storage type and a JCA KeyStore with a
 * Properties set. Implementations first receive a KeyStore through initialize or setKeystore. They
 * then serve keys by name through getKey, check or create keys with storeKey and
 * createEncryptionKey, and report the format, provider and AAD string that SKSFiles uses for
 * AES/GCM file encryption. reset and resetAll return the store to an uninitialized state.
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
import java.util.Properties;

public interface SKSKeyStore {

    void initialize(KeyStore keyStore) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException, SecureKeyStorageException;

    void reset();

    void resetAll();

    Key getKey(String keyName, char[] password) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException;

    Key storeKey(Key key, String keyName, char[] password, java.security.cert.Certificate[] chain) throws KeyStoreException;

    Key createEncryptionKey(String defaultBitLengthStr, String keyLabel) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, InvalidKeyException;

    String getAAD();

    String getFormat();

    String getProviderName();

    SecureKeyStorageType getSksType();

    void setSksType(SecureKeyStorageType sksType);

    KeyStore getKeystore();

    void setKeystore(KeyStore keystore);

    Properties getProperties();

    void setProperties(Properties properties);

    String getProperty(String propname);

    String setProperty(String propname, String value);

    boolean containsProperty(String propname);

    void setInitialized(boolean isInitialized);

}
