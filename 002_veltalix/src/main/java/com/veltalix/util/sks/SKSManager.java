package com.veltalix.util.sks;

import com.brivira.provider.BriviraProvider;
import com.google.inject.Guice;
import com.veltalix.sso.inject.AppBindings;
import com.veltalix.webservers.config.Configuration;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.crypto.Cipher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.util.StringUtil;

// class to manage all the Secure Key Storage interactions
public class SKSManager {
	private static final Logger logger = LogManager.getLogger(SKSManager.class);

	public static final String PROGRAM_NAME = "Keeper SSO";
	public static final String PROGRAM_ID_PROPERTY = "sso_service_provider_id";					
	public static final String DEFAULT_SKS_PROPERTIES_FILENAME = "data/sks.properties";
	public static final String PROPERTIES_KEY_TAG = "Properties";
	public static final String ENCRYPTED_PROPERTIES_SUFFIX = "encp";
	public static final String AESBITLENGTH_PROPERTY = "AESBitLength";
	public static final String AES_AAD_4 = "KS19";
	public static final String AES_AAD_16 = "KS1991SK19KSK91S";
	public static final String AES_CIPHER = "AES/GCM/NoPadding";
	public static final String DEFAULT_AES_BIT_LENGTH = "256";
	public static final String CERTIFICATE_KEYSTORE_TYPE = "JKS";
	public static final String CERTIFICATE_KEYSTORE_FILENAME_PROPERTY = "certificateKeyStore.file";
	public static final String CERTIFICATE_KEYSTORE_PASSWORD_PROPERTY = "certificateKeyStore.password";
	
	public static final String SKS_PROPERTY_BASE = "secure_key_storage"; 
	public static final String SKS_ENABLED_PROPERTY = SKS_PROPERTY_BASE + ".enabled";
	public static final String SKS_TYPE_PROPERTY    = SKS_PROPERTY_BASE + ".type";

	public static final String SSO_CONNECT_ENCRYPTION_KEY_LABEL = "SSO-Connect-encryption";

	private Configuration configuration = null;

	private static Properties sksProperties_test = new Properties();
	private static Properties instanceProperties_test = null;
	private static Properties sharedProperties_test = null;

	private static final String sksPropertiesFilename_test = DEFAULT_SKS_PROPERTIES_FILENAME;
	private static final String instancePropertiesFilename_test = "data/instance.properties";
	private static final String sharedPropertiesFilename_test = "data/shared.properties";

	private static SKSManager instance = null;
	
	/**
	 * Only the first call's configuration is kept; later calls return that first instance whatever
	 * they pass.
	 */
	public static SKSManager get(Configuration configuration) {
		if (instance == null) {
			instance = new SKSManager(configuration);
		}
		return instance;
	}
	
	public SKSManager(Configuration configuration) {
		this.configuration = configuration;
	}
	
	public Configuration getConfiguration() { return configuration; }
	
	public static String constructSKSPropertyName(SecureKeyStorageType sksType, String property) {
		// e.g. 'secure_key_storage.Mock.certificateKeyStore.file'
		return String.format("%s.%s.%s", SKS_PROPERTY_BASE, sksType.getName(), property);
	}

	/**
	 * This reads the static instance, so get() must already have run, and the label changes
	 * whenever the service provider id changes; an id "abc" gives "Keeper SSO Properties abc".
	 */
	public static String constructEncryptionKeyLabel() {						
		// e.g. 'Keeper SSO Properties <service provider id>'
		return String.format("%s %s %s", PROGRAM_NAME, PROPERTIES_KEY_TAG, instance.configuration.getSksProperty(PROGRAM_ID_PROPERTY));
	}

	public static String constructEncryptedFilename(String filename) {
		// Everything after the last dot is replaced, so "data/instance.properties" becomes
		// "data/instance.encp". A name with no dot gives just "encp", because lastIndexOf returns
		// -1.
		return filename.substring(0, filename.lastIndexOf(".") + 1) + ENCRYPTED_PROPERTIES_SUFFIX;
	}

	public SKSKeyStore openSksKeyStore(String sksType) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException, SecureKeyStorageException {
		// Null comes back only when SKS is disabled and no type is given; an explicit type is
		// opened even while disabled.
		if (! Boolean.parseBoolean(configuration.getSksProperties().getProperty(SKS_ENABLED_PROPERTY)) && sksType == null) {
			// Secure Key Storage is not enabled -- this is not an error
			return null;
		} else if (sksType == null) {
			 logger.error(SKS_ENABLED_PROPERTY + " is true but " + SKS_TYPE_PROPERTY + " was not specified.  Please fix the " + configuration.getSksPropertiesFilename() + " file.");
			 throw new UnsupportedStorageTypeException("Unsupported Secure Key Storage type: null");
		}
		SecureKeyStorageType theSksType = null;
		// A lookup that throws is logged and left null, so every unknown type ends in
		// UnsupportedStorageTypeException below.
		try {
			theSksType = SecureKeyStorageType.get(sksType);
		} catch (Exception ex) {
			logger.error("Unknown SKS type setting (" + SKS_TYPE_PROPERTY + "): " + sksType);
		}
		if (theSksType == null) {
			throw new UnsupportedStorageTypeException("Unsupported Secure Key Storage type: " + sksType);
		}

		// AN EXISTING INITIALIZED KEYSTORE IS SHARED AMONG ALL CALLERS
		SKSAbstractKeyStore sksKeyStore = SKSKeyStores.get(theSksType);
		// Only an initialized keystore is reused, so one whose earlier initialization failed is
		// built again from scratch.
		if (sksKeyStore != null && sksKeyStore.isInitialized()) {
			// we already have a copy of the keyStore -- reuse it
			logger.debug("Returning an already opened SKSkeyStore");	
			return sksKeyStore;
		} else {
			if (logger.isDebugEnabled()) {
				if (sksKeyStore != null) {
					logger.debug("\n" + sksKeyStore.toString());
				} else {
					logger.debug("No existing SKS KeyStore of type " + sksType + " was found.");
				}
			}
			// open a new KeyStore
 			logger.debug("Creating a new SKSkeyStore");		
			// load the property file: note that some values may already exist in the main property map
			Properties props = SKSFiles.loadDeviceProperties(theSksType, configuration.getSksProperties(), configuration.getSksPropertiesFilename());
			// initialize the appropriate keystore, passing the configuration properties:
			switch (theSksType) {
				case Luna:
					sksKeyStore = new SKSLunaKeyStore(props);
					break;			
				case AWSv2:
					sksKeyStore = new SKSBriviraKeyStore(props);
					break;
				case Mock:
					sksKeyStore = new SKSMockKeyStore(props);
					break;
				case MockInaccessible:
					sksKeyStore = new SKSMockInaccessibleKeyStore(props);
					break;
				default:
					throw new SecureKeyStorageException("Unknown device type: " + theSksType.getName());
			}
			logger.debug("Opening a connection to the {} SKS Provider", theSksType.getName());
			// this is a new keyStore 
			boolean sksError = false;
			// the Brivira provider has to be registered before its keystore can be used
			if (theSksType.equals(SecureKeyStorageType.AWSv2)) {
				try {
					Security.addProvider(new BriviraProvider());
				} catch (UnsatisfiedLinkError ex) {
					logger.error("Unable to load the Brivira shared library on this machine.");
					logger.error("Secure Key Storage will not be accessible.");
					logger.error("Attempting to continue without SKS.");
					ex.printStackTrace();
					sksError = true;
				}
			}
			if (sksError) {
				throw new SecureKeyStorageException("Unable to open Secure Key Storage of type '" + sksType + "'");
			} else {
				// allow the specific types to initialize themselves, including doing the logins, etc
				KeyStore keystore = KeyStore.getInstance(theSksType.getFormat());
				sksKeyStore.initialize(keystore);
				// The keystore is cached only after initialize() returns, so a store that failed
				// to log in is never handed to other callers.
				SKSKeyStores.put(theSksType, sksKeyStore);
			}
			logger.debug("Opened a connection to the " + theSksType.getName() + " HSM.");
		}
		return sksKeyStore;
	}
	
	public SKSKeyStore enableSecureKeyStorage(Properties sksProps, String sksPropsFilename, boolean forceEncryption) throws SecureKeyStorageException {
		logger.info("Enabling Secure Key Storage");
		SKSKeyStore sksKeystore = null;
		String sksTypeStr = sksProps.getProperty(SKS_TYPE_PROPERTY);
		SecureKeyStorageType sksType = SecureKeyStorageType.get(sksTypeStr);
		if (sksType == null) {
			logger.error(sksTypeStr + " Secure Key Storage is not configured.  Please configure it and try again.");
			throw new SecureKeyStorageException(sksTypeStr + " Secure Key Storage is not configured.");
		}

		try {
			// Open failures are only logged here and leave sksKeystore null, which the check below
			// turns into a throw.
			sksKeystore = openSksKeyStore(sksType.getName());
		} catch (UnsupportedStorageTypeException ex) {
			logger.error("Unsupported Secure Key Storage type: " + sksType, ex);
		} catch (NoSuchAlgorithmException |	CertificateException|KeyStoreException | SecureKeyStorageException | IOException ex) {
			// handle the case where the connection and/or the provider libraries do not work
			logger.error("Unable to open Secure Key Storage of type: " + sksType, ex);
		}
		//  if we couldn't open the keystore, bail:
		if (sksKeystore == null){
			throw new SecureKeyStorageException("Unable to open the Secure Key Storage device");
		}

		Key encryptionKey = null;
		String keyLabel = SSO_CONNECT_ENCRYPTION_KEY_LABEL;
		try {
			keyLabel = SKSManager.constructEncryptionKeyLabel();
			logger.debug("Looking for key " + keyLabel);
			// The label serves both as the alias and as the key password, and storeKey uses the
			// same pair. A failed lookup falls through to generating a new key.
			encryptionKey = sksKeystore.getKey(keyLabel, keyLabel.toCharArray());
		} catch (NoSuchAlgorithmException |	UnrecoverableKeyException |	KeyStoreException ex) {
			logger.error("Unable to retrieve the Encryption Key", ex);
		}

		if (encryptionKey == null) {
			try {
				encryptionKey = sksKeystore.createEncryptionKey(SKSManager.DEFAULT_AES_BIT_LENGTH, keyLabel);
				logger.debug("Storing the encryption key in the HSM...");
				// Note that some types may need a certificate chain and/or a password
				char[] password = null;
				String pass = sksProps.getProperty(SKSManager.constructSKSPropertyName(sksType, SKSManager.CERTIFICATE_KEYSTORE_PASSWORD_PROPERTY));
				if (!StringUtil.isBlank(pass)) {
					// The certificate keystore password is kept Base64-encoded and decoded as
					// UTF-8. A blank value leaves the password null.
					password = new String(Base64.getDecoder().decode(pass), StandardCharsets.UTF_8).toCharArray();
				}
				Certificate[] certChain = SKSFiles.loadCertificateChain(sksProps.getProperty(SKSManager.constructSKSPropertyName(sksType, SKSManager.CERTIFICATE_KEYSTORE_FILENAME_PROPERTY), sksKeystore.getProperty(SKSManager.CERTIFICATE_KEYSTORE_FILENAME_PROPERTY)),
																		"1", // alias
																		SKSManager.CERTIFICATE_KEYSTORE_TYPE,
																		password);
				char[] keyLabelChars = keyLabel.toCharArray();  // use the same string that was used to generate the key
				// The key is stored under the same label and label-derived password that getKey
				// uses, so later runs find it instead of creating another. A failure in this block
				// drops the key, so the check below throws before any file is encrypted with it.
				sksKeystore.storeKey(encryptionKey, SKSManager.constructEncryptionKeyLabel(), keyLabelChars, certChain);
			} catch (Exception ex) {
				logger.error("Exception during Key Generation", ex);
				encryptionKey = null;
			}
		}
		if (encryptionKey == null) {
			throw new SecureKeyStorageException("Unable to create or retrieve the encryption key");		
		}

		// now encrypt the instance properties and shared files:
		try {
			// The plaintext files are deleted only after both files are encrypted and both reloads
			// return without an exception. Any exception jumps to the catch before anything is
			// deleted.
			String instanceFilename = configuration.getInstancePropertiesFilename();
			String encInstanceFilename = SKSManager.constructEncryptedFilename(instanceFilename);
			SKSFiles.encryptFile(sksKeystore, encryptionKey, instanceFilename, encInstanceFilename, forceEncryption);

			String sharedFilename = configuration.getSharedPropertiesFilename();
			String encSharedFilename = SKSManager.constructEncryptedFilename(sharedFilename);
			SKSFiles.encryptFile(sksKeystore, encryptionKey, sharedFilename, encSharedFilename, forceEncryption);

			// now reload the properties files if they exist
			Properties newProps = SKSFiles.loadEncryptedProperties(sksProps, sksKeystore, encryptionKey, encInstanceFilename);
			// A null result keeps the properties the configuration already holds.
			if (newProps != null) configuration.setInstanceProperties(newProps);
			newProps = SKSFiles.loadEncryptedProperties(sksProps, sksKeystore, encryptionKey, encSharedFilename);
			if (newProps != null) configuration.setSharedProperties(newProps);

			// now delete the unencrypted files
			logger.debug("Deleting unencrypted file: {}", instanceFilename);
			Files.deleteIfExists(Paths.get(instanceFilename));
			logger.debug("Deleting unencrypted file: {}", sharedFilename);
			Files.deleteIfExists(Paths.get(sharedFilename));

		} catch (Exception ex) {
			throw new SecureKeyStorageException("Unable to enable Secure Key Storage", ex);
		}

		// The file is rewritten only when the flag actually changes, so enabling an already
		// enabled setup leaves the file untouched.
		if (!Boolean.parseBoolean(sksProps.getProperty(SKS_ENABLED_PROPERTY))) {
			// set 'secure_key_storage.enabled' to 'true' in the property map
			sksProps.setProperty(SKS_ENABLED_PROPERTY, "true");
			// write the file back to disk so that it reflects the new state
			// TODO: preserve the comments from the original properties -- need to use an artifact other than Properties, as it loses the comments
			SKSFiles.saveSksProperties(sksProps, sksPropsFilename);
		}
		logger.info("Secure Key Storage is enabled");
		return sksKeystore;
	}
	
	public void disableSecureKeyStorage(SKSKeyStore sksKeystore) throws SecureKeyStorageException {
		logger.info("Disabling Secure Key Storage");

		// Disabling works on the configuration's SKS properties, not on properties passed in by a
		// caller as enableSecureKeyStorage does.
		Properties sksProps = getConfiguration().getSksProperties();

		// now decrypt the instance properties and shared files:
		try {
			// load the encryption key
			String keyLabel = SKSManager.constructEncryptionKeyLabel();
			Key encryptionKey = sksKeystore.getKey(keyLabel, keyLabel.toCharArray());

			String instanceFilename = configuration.getInstancePropertiesFilename();
			String encInstanceFilename = SKSManager.constructEncryptedFilename(instanceFilename);
			SKSFiles.decryptPropertyFile(sksProps, sksKeystore, encryptionKey, encInstanceFilename, instanceFilename);
			String sharedFilename = configuration.getSharedPropertiesFilename();
			String encSharedFilename = SKSManager.constructEncryptedFilename(sharedFilename);
			SKSFiles.decryptPropertyFile(sksProps, sksKeystore, encryptionKey, encSharedFilename, sharedFilename);

			// now reload the properties files if they exist
			configuration.setInstanceProperties(SKSFiles.loadUnencryptedProperties(instanceFilename));
			configuration.setSharedProperties(SKSFiles.loadUnencryptedProperties(sharedFilename));
			// the plaintext files are the current ones now; a stale encrypted copy would be decrypted over them
			Files.deleteIfExists(Paths.get(encInstanceFilename));
			Files.deleteIfExists(Paths.get(encSharedFilename));
			// set 'secure_key_storage.enabled' to 'false' in the property map

			if (Boolean.parseBoolean(sksProps.getProperty(SKS_ENABLED_PROPERTY))) {
				sksProps.setProperty(SKS_ENABLED_PROPERTY, "false");
				// write the file back to disk so that it reflects the new state
				// TODO: preserve the comments from the original properties -- need to use an artifact other than Properties, as it loses the comments
				SKSFiles.saveSksProperties(sksProps, getConfiguration().getSksPropertiesFilename());
			}				
		} catch (Exception ex) {
			throw new SecureKeyStorageException("Unable to disable Secure Key Storage", ex);
		}			
		logger.info("Secure Key Storage is disabled.");					
	}
	
	// test only
	public static void main(final String[] args) {
		// the configuration of the working directory, as the service builds it
		get(Guice.createInjector(new AppBindings()).getInstance(Configuration.class));
		boolean sksPropsFound = false;
		// The file is read from the classpath. A missing resource ends up in the catch and is
		// treated as SKS disabled.
		try  (InputStream fs = SKSManager.class.getClassLoader().getResourceAsStream(sksPropertiesFilename_test)) {
			sksProperties_test.load(fs);
			sksPropsFound = true;
		} catch (Exception ex) {
			logger.info("File " + sksPropertiesFilename_test + " not found");
		}
		if (!sksPropsFound ){
			sksProperties_test.setProperty(SKS_ENABLED_PROPERTY, "false");
		}
		boolean enableSKS = false;
		boolean disableSKS = false;
		
		if (args.length > 0) {
			// Only the first argument is examined, and both single- and double-dash forms are
			// accepted.
			enableSKS = ((args[0].equals("-enableSKS") || args[0].equals("--enableSKS")));
			disableSKS = ((args[0].equals("-disableSKS") || args[0].equals("--disableSKS")));
		} else {
			logger.debug("No command line arguments found");
		}
	
		if (args.length > 0) {
			logger.debug("command line: enableSKS = " + enableSKS );
			logger.debug("command line: disableSKS = " + disableSKS);
		}

		boolean useSks = Boolean.parseBoolean(sksProperties_test.getProperty(SKS_ENABLED_PROPERTY));
		if (useSks)	logger.info("Secure Key Storage is enabled");

		if (enableSKS) {
			logger.info("Enabling Secure Key Storage");
			// initialize the connection to the HardWare Security Modules, read all the passwords for the certificates, etc.
			try {
				instance.enableSecureKeyStorage(sksProperties_test, sksPropertiesFilename_test, true);
			} catch (SecureKeyStorageException ex) {
				logger.error("Unable to use Secure Key Storage");
			}
		} else if (disableSKS || !useSks) {
			SKSKeyStore sksKeystore = null;
			String sksType = sksProperties_test.getProperty(SKS_TYPE_PROPERTY);
			try {
				sksKeystore = instance.openSksKeyStore(sksType);
				if (sksKeystore != null) {
					instance.disableSecureKeyStorage(sksKeystore);
				};
			} catch (NoSuchAlgorithmException |	CertificateException|KeyStoreException | IOException | IllegalArgumentException | SecureKeyStorageException ex) {
				logger.debug("Error initializing or using SKS", ex);
				logger.info("Unable to use Secure Key Storage of type: " + sksType);
			} finally {
				// Whatever happens above, the plaintext files are reloaded and an enabled flag is
				// switched off and saved.
				try {
					instanceProperties_test = SKSFiles.loadUnencryptedProperties(instancePropertiesFilename_test);
					sharedProperties_test = SKSFiles.loadUnencryptedProperties(sharedPropertiesFilename_test);
					if (Boolean.parseBoolean(sksProperties_test.getProperty(SKS_ENABLED_PROPERTY))) {
						sksProperties_test.setProperty(SKS_ENABLED_PROPERTY, "false");
						SKSFiles.saveSksProperties(sksProperties_test, sksPropertiesFilename_test);
					}
				} catch (IOException ex) {
					logger.error("Unable to load the unencrypted properties files", ex);
				}
			}
		} else {
			// With no flag given and SKS enabled, the store is reopened without forcing
			// re-encryption.
			if (useSks) {
				try {
					instance.enableSecureKeyStorage(sksProperties_test, sksPropertiesFilename_test, false);
				} catch (SecureKeyStorageException ex) {
					logger.error("Unable to use Secure Key Storage");
				}
			} 
		}
		if (logger.isDebugEnabled() && instanceProperties_test != null) {
			showProperties("Instance Properties", instanceProperties_test);
			System.out.println();
			showProperties("Shared Properties", sharedProperties_test);
		}
	}
		
	public static void showProperties(String label, Properties props) {
		System.out.println(label);
		Set<String> propNames = props.stringPropertyNames();
		// Names are sorted case-insensitively, so the listing order ignores letter case.
		List<String> sortedProps = propNames.stream().sorted(String.CASE_INSENSITIVE_ORDER).collect(Collectors.toList());
		for (String prop : sortedProps) {
			System.out.printf("  %s: %s\n", prop, props.getProperty(prop));
		}
	}
	
	public static String describeCipher(final Cipher cipher) {
		String indent = "  ";
		StringBuffer buff = new StringBuffer();
		buff.append(indent + " algorithm: " + cipher.getAlgorithm() + "\n");
		buff.append(indent + "block size: " + cipher.getBlockSize() + "\n");
		buff.append(indent + "parameters: " + cipher.getParameters() + "\n");
		buff.append(indent + "  provider: " + cipher.getProvider() + "\n");
		return buff.toString();
	}
}
