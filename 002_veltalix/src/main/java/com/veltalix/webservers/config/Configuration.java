/*
 * Holds one connector's configuration and session state, combining three file-backed Properties
 * sets (shared, per-instance and secure key storage) with in-memory login, key and two-factor
 * values. The constructor loads the SKS properties file and then calls initialize(). initialize()
 * decides whether SKS is started or disabled, rebuilds the shared and instance sets from defaults,
 * and overlays them with file contents, creating an instance id and transmission key on first run.
 * Every load or save of the shared and instance files goes through a helper that picks the
 * encrypted or plain file by isSksRunning, so SKS state must be settled before any load or save.
 * Login data flows in a chain: the data key decrypts the tree key, and the tree key decrypts the
 * SSO key.
 */
package com.veltalix.webservers.config;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.encryption.BCEncryptionUtil;
import com.veltalix.encryption.BCStrongEncrypter;
import com.veltalix.encryption.EncryptionConstants;
import com.veltalix.encryption.EncryptionUtil;
import com.veltalix.proto.Authentication;
import com.veltalix.sso.SsoConnect;
import com.veltalix.sso.api.APIHost;
import com.veltalix.sso.api.GetSsoServiceProviders;
import com.veltalix.sso.apirest.APIClient;
import com.veltalix.sso.apirest.RegisterDevice;
import com.veltalix.sso.apirest.RegisterDeviceInRegion;
import com.veltalix.sso.apirest.datatype.DeviceApprovalChannel;
import com.veltalix.sso.apirest.datatype.DeviceVerificationMethod;
import com.veltalix.sso.apirest.datatype.KeeperApiException;
import com.veltalix.sso.apirest.datatype.TwoFactorChannelData;
import com.veltalix.typesafety.BuildProperties;
import com.veltalix.typesafety.InstancePropertiesFileName;
import com.veltalix.typesafety.KeyStoreName;
import com.veltalix.typesafety.SharedPropertiesFileName;
import com.veltalix.typesafety.SksPropertiesFileName;
import com.veltalix.util.DeviceManager;
import com.veltalix.util.KeeperEnvironment;
import com.veltalix.util.sks.SKSFiles;
import com.veltalix.util.sks.SKSKeyStore;
import com.veltalix.util.sks.SKSManager;
import com.veltalix.util.sks.SecureKeyStorageException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Guice scopes this as a singleton, so every class that injects it shares the mutable session
 * fields below; only the two save methods are synchronized.
 */
@Singleton
public class Configuration {
    /**
     * Public key names into the shared or instance Properties. Which set holds a key is decided by
     * the accessors: PRIVATE_PORT and REGION_PROPERTY are read from instance properties, while
     * SSO_SSL_PORT and KEY_TYPE are read from shared ones.
     */
    public static final String INVITE_NEW_USERS = "invite_new_users";
    public static final String PRIVATE_PORT = "private_port";
    public static final String SSO_INSTANCE_ID = "sso_instance_id";
    public static final String SSO_SERVICE_PROVIDER_ID = "sso_service_provider_id";
    public static final String SSO_SSL_PORT = "sso_ssl_port";
    public static final String SSO_HOSTNAME = "sso_connect_host";
    public static final String SLO_ENDPOINT_PREFERENCE = "slo_endpoint_preference";
    public static final String SSO_ENDPOINT_PREFERENCE = "sso_endpoint_preference";
    public static final String KEY_TYPE = "key_type";
    public static final String TEST_SAML = "test_saml";
    /**
     * Kept as URL-safe Base64 in instance properties and generated once, by initialize, when the
     * instance id is absent.
     */
    public static final String TRANSMISSION_KEY = "transmission_key";
    /**
     * Written by decryptAndSetTreeKey as URL-safe Base64 without padding; the decoder in
     * getTreeKey accepts the missing padding.
     */
    public static final String TREE_KEY = "tree_key";
    public static final String DEFAULT_SSL_KEYSTORE_FILENAME = "sso_keystore.jks";
    /**
     * Stored as "true" or "false"; isDeviceApproved writes "false" and saves the file when the key
     * is absent.
     */
    public static final String DEVICE_APPROVED_PROPERTY = "device_verified";
    public static final String KEEPER_REGIONS_PROPERTY = "keeper_regions";
    public static final String PLATFORM_DEVICE_TOKEN_PROPERTY = "platform_device_token";
    public static final String REGION_PROPERTY = "region";
    public static final String SIGN_IDP_TRAFFIC_PROPERTY = "sign_idp_traffic";
    /**
     * 20 seconds, i.e. 20000 ms; get2faPushResponse reports "wait" once a stored push status is
     * older than this.
     */
    public static final long MAX_2FA_VALID_TIME_MS = TimeUnit.SECONDS.toMillis(20);
    private static final Logger logger = LogManager.getLogger(Configuration.class);
    /**
     * A random value is generated on every initialize. It stays the same across runs only if the
     * shared file supplies one, because loadSharedProperties overwrites the default.
     */
    private static final String KEY_STORE_PASSWORD = "key_store_password";
    /**
     * Defaults to "8080"; any non-numeric text such as "disabled" makes setAdminPort store -1,
     * which turns the admin server off.
     */
    private static final String ADMIN_PORT = "admin_port";
    private final SharedPropertiesFileName sharedPropertiesFileName;
    private final InstancePropertiesFileName instancePropertiesFileName;
    private final SksPropertiesFileName sksPropertiesFileName;
    private final BuildProperties buildProperties;
    private final DeviceManager deviceManager;
    /**
     * Fixed-size list from Arrays.asList. It supplies the default property text and is also
     * returned by getValidRegions when the property is missing.
     */
    private final List<String> defaultKeeperRegions = Arrays.asList("us", "eu", "au", "jp", "ca");
    /**
     * All three sets are created in the constructor; initialize replaces the shared and instance
     * sets wholesale, and the public setters can swap any of them.
     */
    private Properties sharedProperties = null;
    private Properties instanceProperties = null;
    private Properties sksProperties = null;
    /**
     * Only read and written through getRestart/setRestart; starts as true.
     */
    private boolean restart = true;
    /**
     * Plain SSO key produced by setSSOKey; reset to null whenever decryption fails.
     */
    private byte[] ssoKey = null;
    /**
     * Starts at 0, so isLoggedIn returns false until setLastActiveTime is called with a recent
     * time.
     */
    private long lastActiveTime;
    /**
     * Parsed from the admin_port instance property by the private setAdminPort; -1 means the text
     * was missing or not a number.
     */
    private int adminPort;
    private boolean isSksRunning = false; // Is Secure Key Storage running?
    private KeyStoreName keyStoreName = null; // The name of the keystore file
    private SKSKeyStore sksKeyStore = null;
    private Key sksEncryptionKey = null; // The symmetric encryption key used with secure key storage.
    /**
     * Guards initialize against repeat runs. The constructor sets it back to false after its own
     * call, so the next initialize call runs in full.
     */
    private boolean isInitialized = false;
    private byte[] messageSessionUid = null; // a byte-array of 16 random bytes
    /**
     * Starts as 16 random bytes and is replaced by the clone code from a login response when one
     * is present.
     */
    private byte[] cloneCode = null;
    private byte[] sessionToken = null;
    private Authentication.SessionTokenType sessionTokenType = null;
    private byte[] encryptedLoginToken = null;
    private String username = null;
    /**
     * Defaults to empty text rather than null, so the password-based key derivation in
     * decryptAndSetDataKey always receives a string.
     */
    private String password = "";
    private byte[] accountUid = null;
    private Authentication.TwoFactorExpiration tfaExpiration = null;
    private byte[] dataKey = null;
    private byte[] accountPrivateKey = null;
    private byte[] deviceSyncCode = null;
    private String authToken = null;
    private List<Authentication.TwoFactorChannelInfo> twoFaChannels = null;
    private List<TwoFactorChannelData> twoFaChannelData = null;
    private List<DeviceApprovalChannel> deviceApprovalChannels = null;
    /**
     * Cache for getValidRegions, built lazily and cleared by initialize after the shared file has
     * been merged.
     */
    private List<String> keeperRegions = null;
    private byte[] encryptionParams = null;
    private GetSsoServiceProviders getSsoServiceProviders;
    /**
     * Starts as an empty object and is replaced on each getServiceProviders call.
     * decryptAndSetTreeKey(String) reads key_type_id from it, and org.json throws JSONException
     * when that key is absent.
     */
    private JSONObject ssoServiceProviderData = new JSONObject();
    /**
     * With a timestamp of 0, the initial "wait" status is already expired, and get2faPushResponse
     * also answers "wait" in that case.
     */
    private long twoFAtimestamp = 0;
    private String twoFApushStatus = "wait";
    /**
     * -1 means the test_saml instance property has not been read yet; getTestSAML fills and caches
     * it.
     */
    private int testSAML = -1;

    /**
     * Guice supplies the file-name wrappers, build properties and device manager; the constructor
     * reads files and may write the SKS properties file through initialize.
     */
    @Inject
    public Configuration(
            KeyStoreName keyStoreName,
            SharedPropertiesFileName sharedPropertiesFileName,
            InstancePropertiesFileName instancePropertiesFileName,
            SksPropertiesFileName sksPropertiesFileName,
            BuildProperties buildProperties,
            DeviceManager deviceManager) {
        this.sharedPropertiesFileName = sharedPropertiesFileName;
        this.instancePropertiesFileName = instancePropertiesFileName;
        this.sksPropertiesFileName = sksPropertiesFileName;
        this.keyStoreName = keyStoreName;
        this.buildProperties = buildProperties;
        this.deviceManager = deviceManager;
        // initialize the properties
        instanceProperties = new Properties();
        sharedProperties = new Properties();
        // Both values are 16 random bytes; the session uid is never reassigned after this.
        messageSessionUid = EncryptionUtil.getRandomByteArray(16);
        cloneCode = EncryptionUtil.getRandomByteArray(16);

        // load secure key storage properties
        sksProperties = new Properties();
        // Setting the default before the file load means a missing or unreadable SKS file leaves
        // SKS disabled, while a readable file overwrites this value.
        sksProperties.setProperty("secure_key_storage.enabled", "false");

        // The shared properties are still empty at this point, so the provider-id copy inside
        // loadSksProperties is skipped; loadSharedProperties performs that copy later.
        loadSksProperties();
        logger.debug("Loaded configuration");
        // The boolean result is ignored here; it is false when SKS was wanted but failed, or when
        // the instance file could not be read.
        initialize();
        // Clearing the flag lets the next initialize call (for example with enable or disable
        // flags) run fully instead of taking the early return.
        setIsInitialized(false);
    }

    /**
     * Runs with neither SKS flag set, so SKS starts only if the SKS properties already mark it
     * enabled.
     */
    public boolean initialize() {
        return initialize(false, false);
    }

    /**
     * String.valueOf converts whatever the build properties hold for "environment" into text
     * before the environment lookup.
     */
    public KeeperEnvironment getEnvironment() {
        return KeeperEnvironment.getEnvironment(String.valueOf(buildProperties.get("environment")));
    }

    public void setIsInitialized(boolean state) {
        this.isInitialized = state;
    }

    /**
     * Returns false when SKS should be running but could not start, or when the instance file
     * exists but cannot be read; otherwise it returns true, including on a repeat call. There are
     * three SKS branches: forced start, start because the file enables it, or disable and persist
     * enabled=false. Files are then loaded using the SKS mode decided here.
     */
    public boolean initialize(boolean enableSKS, boolean disableSKS) {
        // A repeat call reloads nothing and reports success, even if the first run failed.
        if (isInitialized) {
            logger.error("Configuration.initialize() was called multiple times.  This shouldn't happen.");
            return true;
        }
        // Set before any work, so a failed run still counts as done; call setIsInitialized(false)
        // to allow another attempt.
        isInitialized = true;

        // initialize Secure Key Storage
        isSksRunning = isSksEnabled(); // initialize this and override later
        // Starts from the file's enabled flag; the branches below adjust it, and it is compared
        // with isSksRunning at the end.
        boolean sksShouldBeRunning = isSksRunning;
        // If the person has directly asked to enable SKS then enable it.
        // Don't actually check to see if SKS is already enabled in this case.
        if (enableSKS) {
            // The forced start passes true as the last argument to enableSecureKeyStorage; the
            // file-driven start below passes false.
            sksShouldBeRunning = true;
            logger.info("Enable Secure Key Storage command-line option received");
            logger.info("Secure Key Storage: start");
            try {
                sksKeyStore = SKSManager.get(this).enableSecureKeyStorage(sksProperties, sksPropertiesFileName.get(),
                        true);
                // This symmetric encryption key is used to encrypt the configuration files.
                sksEncryptionKey = sksKeyStore.getKey(SKSManager.constructEncryptionKeyLabel(), null);
                isSksRunning = true; // this will be true or else there's an exception
            } catch (SecureKeyStorageException | UnrecoverableKeyException | KeyStoreException
                    | NoSuchAlgorithmException ex) {
                logger.error("Unable to use Secure Key Storage", ex);
                // On failure sksShouldBeRunning stays true, so initialize ends by returning false
                // after loading the files in plain mode.
                isSksRunning = false;
            }
        } else {
            // start SKS if it is enabled and disabling wasn't requested
            if (!disableSKS && isSksEnabled()) {
                // This branch differs from the forced start only in passing false to
                // enableSecureKeyStorage; errors are handled the same way.
                if (isSksEnabled()) {
                    sksShouldBeRunning = true;
                    logger.info("Secure Key Storage: start");
                    try {
                        sksKeyStore = SKSManager.get(this).enableSecureKeyStorage(sksProperties,
                                sksPropertiesFileName.get(), false);
                        // This symmetric encryption key is used to encrypt the configuration files.
                        sksEncryptionKey = sksKeyStore.getKey(SKSManager.constructEncryptionKeyLabel(), null);
                        isSksRunning = true; // this will be true or else there's an exception
                    } catch (SecureKeyStorageException | UnrecoverableKeyException | KeyStoreException
                            | NoSuchAlgorithmException ex) {
                        logger.error("Unable to use Secure Key Storage", ex);
                        isSksRunning = false;
                    }
                }
            } else {
                // disabling was requested or SKS is not enabled
                if (disableSKS) {
                    // This branch runs either because disabling was asked for or because SKS is
                    // not enabled; in both cases any existing SKS keystore is opened and disabled.
                    sksShouldBeRunning = false;
                    logger.info("Disable Secure Key Storage command-line option received");
                }
                // disable SKS
                String sksTypeStr = sksProperties.getProperty("secure_key_storage.type");
                try {
                    // Get the SKS keystore so we can disable SKS.
                    sksKeyStore = SKSManager.get(this).openSksKeyStore(sksTypeStr);
                    if (sksKeyStore != null) {
                        logger.info("Disabling SKS");
                        SKSManager.get(this).disableSecureKeyStorage(sksKeyStore);
                    }
                } catch (NoSuchAlgorithmException | CertificateException | KeyStoreException | IOException
                        | IllegalArgumentException | SecureKeyStorageException ex) {
                    logger.debug("Error initializing or using SKS", ex);
                    logger.info("Unable to use Secure Key Storage of type: " + sksTypeStr);
                } finally {
                    // Runs whatever happened above: SKS is marked not running. If the file still
                    // says enabled, "false" is written back so the next start does not try SKS.
                    isSksRunning = false;
                    // set SKS to disabled
                    if (Boolean.parseBoolean(sksProperties.getProperty("secure_key_storage.enabled"))) {
                        logger.debug("Setting SKS.ENABLED to false");
                        sksProperties.setProperty("secure_key_storage.enabled", "false");
                        SKSFiles.saveSksProperties(sksProperties, sksPropertiesFileName.get());
                    }
                }
            }
        }

        // default shared properties
        sharedProperties = new Properties();
        // 8443 is the SSL port getSSLPort falls back to when no private port is configured.
        sharedProperties.setProperty(SSO_SSL_PORT, "8443");
        sharedProperties.setProperty(SIGN_IDP_TRAFFIC_PROPERTY, "true");

        // A new random key on every run, encoded as URL-safe Base64; it persists only if
        // saveSharedProperties later writes it, or if the file already holds one.
        sharedProperties.setProperty(KEY_STORE_PASSWORD,
                Base64.getUrlEncoder().encodeToString(BCEncryptionUtil.generateKey()));

        // set default values for some values
        sharedProperties.setProperty("map_email", "Email");
        sharedProperties.setProperty("map_first_name", "First");
        sharedProperties.setProperty("map_last_name", "Last");
        sharedProperties.setProperty(SLO_ENDPOINT_PREFERENCE, "post");
        sharedProperties.setProperty(SSO_ENDPOINT_PREFERENCE, "post");
        sharedProperties.setProperty(INVITE_NEW_USERS, "false");
        sharedProperties.setProperty(KEY_TYPE, EncryptionConstants.KeyType.RSA.name);
        // The default list gives "us, eu, au, jp, ca"; the regions are cached only once the shared
        // file has been loaded over it.
        sharedProperties.setProperty(KEEPER_REGIONS_PROPERTY, String.join(", ", defaultKeeperRegions));

        // File entries overwrite these defaults through putAll, and entries missing from the file
        // keep their defaults. If the file is unreadable, the defaults stay and nothing signals
        // the failure.
        loadSharedProperties();
        // Clearing the cache also drops any region list built during an earlier initialize run, so
        // the next getValidRegions call reparses the merged value.
        keeperRegions = null;

        // default instance properties
        instanceProperties = new Properties();
        instanceProperties.setProperty(ADMIN_PORT, "8080");
        instanceProperties.setProperty(REGION_PROPERTY, "us");
        // 20 minutes stored as text, i.e. "1200000" milliseconds.
        instanceProperties.setProperty("web_socket_keep_alive", Long.toString(TimeUnit.MINUTES.toMillis(20)));
        // false only when a file exists but cannot be read. A missing file yields an empty set and
        // counts as read, which is what lets the first-run block below create the file.
        boolean instanceRead = loadInstanceProperties();

        // process deprecated properties for backwards compatibility
        if (instanceProperties.containsKey("local_http_configuration_server")) {
            if (!"enabled".equals(instanceProperties.remove("local_http_configuration_server"))) {
                instanceProperties.setProperty(ADMIN_PORT, "disabled");
            }
            // save changes
            saveInstanceProperties();
        }

        // only generate the transmission key once, and never over a file that exists but can't be read
        if (instanceRead && !instanceProperties.containsKey(SSO_INSTANCE_ID)) {
            // The presence of the instance id key marks that first-run values exist; "0" matches
            // what getSsoInstanceId returns for a missing or unparseable id.
            instanceProperties.setProperty(SSO_INSTANCE_ID, "0");
            instanceProperties.setProperty(TRANSMISSION_KEY,
                    Base64.getUrlEncoder().encodeToString(BCEncryptionUtil.generateKey()));
            // JVM default locale text, e.g. "en_US", read back by getLocale.
            instanceProperties.setProperty("locale", Locale.getDefault().toString());
            saveInstanceProperties();
        }
        // Must come after the legacy conversion above so a rewritten "disabled" is seen; the admin
        // port is refreshed nowhere else.
        setAdminPort();

        logger.debug("Configuration is initialized: sksShouldBeRunning=" + sksShouldBeRunning + ", isSksRunning="
                + isSksRunning);
        // By this point the files were read, and possibly written, in plain mode because
        // isSksRunning is false.
        if (sksShouldBeRunning && !isSksRunning) {
            logger.info("Unable to open the HSM.  Unable to start.");
            SsoConnect.importantMessage("Unable to open the HSM.  Unable to start.");
            // quit initialization
            return false;
        }
        // An unreadable instance file stops startup even when SKS is working; no first-run values
        // were written in that case.
        if (!instanceRead) {
            SsoConnect.importantMessage("Unable to read " + instancePropertiesFileName.get() + ".  Unable to start.");
            return false;
        }

        return true;
    }

    /**
     * Returns null when no keystore name was injected.
     */
    public String getKeyStoreName() {
        if (keyStoreName != null) {
            return keyStoreName.get();
        }
        return null;
    }

    /**
     * Only the text "true", in any letter case, enables SKS; a missing key gives false.
     */
    public boolean isSksEnabled() {
        return Boolean.parseBoolean(sksProperties.getProperty("secure_key_storage.enabled"));
    }

    public boolean isSksRunning() {
        return isSksRunning;
    }

    /**
     * Properties.load merges into the existing set, so defaults such as enabled=false survive when
     * the file omits them. A missing file is logged at info level and leaves the defaults.
     */
    public void loadSksProperties() {
        try (InputStream is = new FileInputStream(sksPropertiesFileName.get())) {
            sksProperties.load(is);
            logger.info(sksPropertiesFileName.get() + " loaded.");

            // The copy happens only once shared properties have been loaded; during construction
            // the shared set is empty, so this is skipped.
            if (sharedProperties != null && sharedProperties.size() > 0
                    && getSharedProperty(SSO_SERVICE_PROVIDER_ID) != null) {
                // Some of the columns from shared properties need to be in the
                // sksProperties file as well. The source of truth is still the shared properties.
                sksProperties.setProperty(SSO_SERVICE_PROVIDER_ID, getSharedProperty(SSO_SERVICE_PROVIDER_ID));
            }
        } catch (FileNotFoundException e) {
            logger.info("No configuration file {} found", sksPropertiesFileName.get());
        } catch (IOException e) {
            logger.error("Cannot read {}", sksPropertiesFileName.get());
        }
    }

    /**
     * Returns an empty set when neither the plain nor the encrypted file exists, the loaded set on
     * success, and null when a file exists but cannot be read. The existence check covers both
     * names in either mode, so with SKS running and only the plain file present, the encrypted
     * loader is called for the encrypted name.
     */
    private Properties loadPropertiesMaybeEncrypted(String plainFilename) {
        String encryptedFilename = SKSManager.constructEncryptedFilename(plainFilename);

        // if we can't find one version of the file or the other, don't bother reading it
        if (!Files.exists(Paths.get(plainFilename)) && !Files.exists(Paths.get(encryptedFilename))) {
            return new Properties();
        }

        if (isSksRunning) {
            try {
                var newProps = SKSFiles.loadEncryptedProperties(sksProperties, sksKeyStore, sksEncryptionKey,
                        encryptedFilename);
                // A null result from the loader (no encrypted file) becomes an empty set; null is
                // returned only below, for a file that can't be read.
                return Objects.requireNonNullElseGet(newProps, Properties::new);
            } catch (NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException
                    | UnrecoverableKeyException | KeyStoreException | InvalidKeyException
                    | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException
                    | IOException ex) {
                logger.error("Problem reading encrypted configuration file {}", encryptedFilename, ex);
            }
        } else {
            try {
                // In plain mode only the plain name is read. If only the encrypted file exists,
                // FileNotFoundException leads to null, which initialize treats as unreadable.
                return SKSFiles.loadUnencryptedProperties(plainFilename);
            } catch (FileNotFoundException fnfex) {
                logger.error("No configuration file {} found", plainFilename, fnfex);
            } catch (IOException ex) {
                logger.error("Problem reading configuration file {}", plainFilename, ex);
            }
        }
        // EXITS: this gets executed only if the config file exists but can't be read
        return null;
    }

    // Save the properties, encrypting them as needed
    private boolean savePropertiesMaybeEncrypted(Properties props, String filename) {
        // Mirrors the loader by choosing the encrypted or plain file from isSksRunning. It returns
        // true on success, but saveSharedProperties and saveInstanceProperties ignore the result.
        if (isSksRunning) {
            try {
                SKSFiles.saveEncryptedProperties(props, sksKeyStore, sksEncryptionKey,
                        SKSManager.constructEncryptedFilename(filename));
                return true;
            } catch (SecureKeyStorageException | IOException ex) {
                logger.error("Problem storing encrypted configuration file {}",
                        SKSManager.constructEncryptedFilename(filename), ex);
                return false;
            }
        } else {
            try (FileOutputStream fos = new FileOutputStream(filename)) {
                // Properties.store writes this header line and a timestamp comment before the
                // entries.
                props.store(fos, "SSO Connect Configuration Parameters");
                return true;
            } catch (IOException ex) {
                logger.error("Cannot save configuration values to: {}.", filename, ex);
                return false;
            }
        }
    }

    /**
     * Keys that are absent from the file keep their current values. The return value tells
     * initialize whether startup may continue.
     */
    public boolean loadInstanceProperties() {
        // load the instance properties, overwriting the current entries; false if the file can't be read
        Properties loaded = loadPropertiesMaybeEncrypted(instancePropertiesFileName.get());
        if (loaded != null) {
            instanceProperties.putAll(loaded);
        }
        return loaded != null;
    }

    /**
     * Unlike the instance load, a null (unreadable) result is treated as empty here, so defaults
     * remain and no failure is reported.
     */
    public void loadSharedProperties() {
        // load the shared properties, overwriting the current entries
        sharedProperties.putAll(Objects.requireNonNullElseGet(loadPropertiesMaybeEncrypted(sharedPropertiesFileName.get()), Properties::new));
        // Keeps the copy in the SKS properties equal to the shared value, which is the source of
        // truth; the SKS file is not saved here.
        if (getSharedProperty(SSO_SERVICE_PROVIDER_ID) != null) {
            // maintain SSO_SERVICE_PROVIDER_ID in SKS properties
            sksProperties.setProperty(SSO_SERVICE_PROVIDER_ID, getSharedProperty(SSO_SERVICE_PROVIDER_ID));
        }
    }

    public void saveSksProperties() {
        if (!SKSFiles.saveSksProperties(sksProperties, sksPropertiesFileName.get())) {
            logger.error("Problem saving configuration file {}", sksPropertiesFileName.get());
        }
    }

    /**
     * Synchronized on this instance, so concurrent saves of the same file are serialized;
     * Properties is Hashtable-based, so each individual get and put is synchronized as well.
     */
    public synchronized void saveSharedProperties() {
        savePropertiesMaybeEncrypted(sharedProperties, sharedPropertiesFileName.get());
    }

    public synchronized void saveInstanceProperties() {
        savePropertiesMaybeEncrypted(instanceProperties, instancePropertiesFileName.get());
    }

    public String getSharedProperty(String key) {
        return sharedProperties.getProperty(key);
    }

    public String getInstanceProperty(String key) {
        return instanceProperties.getProperty(key);
    }

    public boolean getRestart() {
        return this.restart;
    }

    public void setRestart(boolean restart) {
        this.restart = restart;
    }

    /**
     * Always binds to loopback. InetSocketAddress throws IllegalArgumentException for port -1, so
     * this works only while isAdminServerEnabled is true.
     */
    public InetSocketAddress getAdminPort() {
        return new InetSocketAddress("127.0.0.1", adminPort);
    }

    /**
     * Only stores the text; the numeric adminPort is refreshed solely during initialize, and
     * nothing is saved here.
     */
    public void setAdminPort(String port) {
        this.instanceProperties.setProperty(ADMIN_PORT, port);
    }

    // If there is no private port, then use the default SSL port.
    public int getSSLPort() {
        // Example: private_port "9443" gives 9443, while a blank value or "abc" gives -1, which
        // falls back to sso_ssl_port ("8443" by default). A missing SSL port makes parseInt throw
        // NumberFormatException.
        int port = getPrivatePort();
        if (port > 0) {
            return port;
        }
        return Integer.parseInt(sharedProperties.getProperty(SSO_SSL_PORT));
    }

    public int getPrivatePort() {
        // A present but blank value and a missing key both give -1, the same result as a
        // non-integer value.
        if (instanceProperties.containsKey(PRIVATE_PORT)) {
            String portStr = instanceProperties.getProperty(PRIVATE_PORT);
            if (!StringUtils.isBlank(portStr)) {
                try {
                    return Integer.parseInt(portStr);
                } catch (Exception ex) {
                    logger.info("Ignoring non-integer value for private_port: {}", portStr);
                    return -1;
                }
            }
        }
        return -1; // return a value that indicates there is no private port
    }

    public InetSocketAddress getSamlUri() {
        // When no private port exists, getSSLPort calls getPrivatePort again, gets -1, and so uses
        // the shared SSL port. InetSocketAddress throws IllegalArgumentException if the hostname
        // property is missing.
        int port = getPrivatePort();
        if (port < 0) {
            port = getSSLPort();
        }
        return new InetSocketAddress(sharedProperties.getProperty(Configuration.SSO_HOSTNAME), port);
    }

    /**
     * These getters return the live Properties objects, not copies, so a caller's edits change
     * this configuration directly.
     */
    public Properties getSksProperties() {
        return sksProperties;
    }

    public Properties setSksProperties(Properties newProps) {
        sksProperties = newProps;
        return sksProperties;
    }

    public String getSksProperty(String prop) {
        return sksProperties.getProperty(prop);
    }

    public String getSksPropertiesFilename() {
        return sksPropertiesFileName.get();
    }

    public Properties getSharedProperties() {
        return sharedProperties;
    }

    /**
     * The setters swap the reference without saving, and later saves write whichever object is
     * current.
     */
    public Properties setSharedProperties(Properties newProps) {
        sharedProperties = newProps;
        return sharedProperties;
    }

    public Properties getInstanceProperties() {
        return instanceProperties;
    }

    public Properties setInstanceProperties(Properties newProps) {
        instanceProperties = newProps;
        return instanceProperties;
    }

    public String getInstancePropertiesFilename() {
        return instancePropertiesFileName.get();
    }

    public String getSharedPropertiesFilename() {
        return sharedPropertiesFileName.get();
    }

    /**
     * A missing key (the decoder throws NullPointerException on null) and invalid Base64 both end
     * in the catch and return null.
     */
    public byte[] getTransmissionKey() {
        try {
            return Base64.getUrlDecoder().decode(getInstanceProperty(TRANSMISSION_KEY));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stored exactly as given, without decoding, and saved to the instance file at once.
     */
    public void setTransmissionKey(String transmissionKey) {
        this.instanceProperties.put(TRANSMISSION_KEY, transmissionKey);
        saveInstanceProperties();
    }

    /**
     * Empty when the key is missing or cannot be decoded; setSSOKey depends on this value being
     * present.
     */
    public Optional<byte[]> getTreeKey() {
        try {
            return Optional.of(Base64.getUrlDecoder().decode(getInstanceProperty(TREE_KEY)));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    public Configuration setTreeKey(String treeKey) {
        logger.debug("Setting tree key");
        instanceProperties.put(TREE_KEY, treeKey);
        saveInstanceProperties();
        return this;
    }

    /**
     * keyType 2 decrypts with the account private key and leaves the tree key unchanged if that
     * key is null. Any other value decrypts with the data key. On success the result is stored as
     * unpadded URL Base64 and saved. Any exception is logged with the encoded length, and the old
     * tree key stays.
     */
    public Configuration decryptAndSetTreeKey(String treeKey, int keyType) {
        byte[] newTreeKey = null;
        try {
            logger.debug("Decrypting tree key of type {}: ", keyType);
            if (keyType == 2) {
                byte[] rsaKey = getAccountPrivateKey();
                if (rsaKey != null) {
                    newTreeKey = EncryptionUtil.decryptWithPrivKey(rsaKey, Base64.getUrlDecoder().decode(treeKey));
                } else {
                    logger.error("Configuration: attempted to set the tree key but its encryption key is missing");
                }
            } else {
                BCStrongEncrypter dataKeyEncrypter = new BCStrongEncrypter(getDataKey());
                newTreeKey = dataKeyEncrypter.decrypt(Base64.getUrlDecoder().decode(treeKey));
            }
            if (newTreeKey != null) {
                setTreeKey(Base64.getUrlEncoder().withoutPadding().encodeToString(newTreeKey));
            }
        } catch (Exception ex) {
            logger.error("treeKey is {} bytes before decoding", treeKey.length());
            logger.error("Unable to decrypt tree key of type {}: {}", keyType, ex.getMessage(), ex);
        }
        return this;
    }

    public Configuration decryptAndSetTreeKey(String treeKey) {
        // Takes the key type from the last getServiceProviders response. The getInt call sits
        // outside the try block, so a missing key_type_id throws JSONException to the caller.
        return decryptAndSetTreeKey(treeKey, this.ssoServiceProviderData.getInt("key_type_id"));
    }

    public Optional<byte[]> getSSOKey() {
        return Optional.ofNullable(ssoKey);
    }

    /**
     * @param ssoKeyString The value to decrypt and save as the ssoKey. Requires the treeKey to be set.
     */
    public void setSSOKey(String ssoKeyString) {
        // Needs the tree key. When it is absent, getTreeKey().get() throws NoSuchElementException,
        // which is caught, and the catch checks presence again only to pick the log message.
        try {
            var treeEncrypter = new BCStrongEncrypter(getTreeKey().get());
            byte[] ssoKeyBytes = Base64.getUrlDecoder().decode(ssoKeyString);
            logger.debug("setting ssoKey, encrypted length: {} bytes", ssoKeyBytes.length);
            ssoKey = treeEncrypter.decrypt(ssoKeyBytes);
        } catch (Exception ex) {
            if (getTreeKey().isPresent()) {
                logger.error("Unable to decrypt sso key: {}", ex.getMessage(), ex);
            } else {
                logger.error("Attempted to decrypt the SSO key without the tree key: {}", ex.getMessage(), ex);
            }
            ssoKey = null;
        }
    }

    public String getLocale() {
        return instanceProperties.getProperty("locale");
    }

    public boolean getInviteNewUsers() {
        return Boolean.parseBoolean(sharedProperties.getProperty(INVITE_NEW_USERS));
    }

    public void setInviteNewUsers(boolean value) {
        String strValue = String.valueOf(value);
        // Writes the shared file only when the stored text actually changes; "true" replaced by
        // "true" saves nothing.
        if (!strValue.equals(sharedProperties.getProperty(INVITE_NEW_USERS))) {
            sharedProperties.setProperty(INVITE_NEW_USERS, strValue);
            saveSharedProperties();
        }
    }

    public long getSsoInstanceId() {
        long instanceId;
        try {
            // parseLong(null) throws NumberFormatException, so a missing id becomes 0, just like a
            // non-numeric one.
            instanceId = Long.parseLong(instanceProperties.getProperty(SSO_INSTANCE_ID));
        } catch (Exception e) {
            instanceId = 0L;
        }
        return instanceId;
    }

    public Configuration setSsoInstanceId(long newValue) {
        this.instanceProperties.put(SSO_INSTANCE_ID, Long.toString(newValue));
        saveInstanceProperties();
        return this;
    }

    public long getSsoServiceProviderId() {
        long serviceProviderId;
        try {
            // Same rule as the instance id: a missing or non-numeric provider id gives 0.
            serviceProviderId = Long.parseLong(sharedProperties.getProperty(SSO_SERVICE_PROVIDER_ID));
        } catch (Exception e) {
            serviceProviderId = 0L;
        }
        return serviceProviderId;
    }

    public Configuration setSsoServiceProviderId(long newValue) {
        this.sharedProperties.put(SSO_SERVICE_PROVIDER_ID, Long.toString(newValue));
        saveSharedProperties();
        return this;
    }

    public String getSsoEndpointPreference() {
        return sharedProperties.getProperty(SSO_ENDPOINT_PREFERENCE);
    }

    public String getSloEndpointPreference() {
        return sharedProperties.getProperty(SLO_ENDPOINT_PREFERENCE);
    }

    public boolean getIsSslConfigured() {
        return false;
    }

    public EncryptionConstants.KeyType getKeyType() {
        return EncryptionConstants.KeyType.get(sharedProperties.getProperty(KEY_TYPE));
    }

    /**
     * A null type falls back to RSA. The shared file is not saved here, so the change persists
     * only after saveSharedProperties.
     */
    public EncryptionConstants.KeyType setKeyType(EncryptionConstants.KeyType keyType) {
        if (keyType == null) {
            return setKeyType(EncryptionConstants.KeyType.RSA);
        }
        sharedProperties.setProperty(KEY_TYPE, keyType.name);
        return keyType;
    }

    /**
     * setProperty returns the previous value, so the result is true when the value changed or was
     * absent. Example: previous "8443" and new 8443 gives false. Nothing is saved.
     */
    public boolean setSksProperty(String key, Object value) {
        String newValue = value.toString();
        return !newValue.equals(sksProperties.setProperty(key, newValue));
    }

    public boolean setSharedProperty(String key, Object value) {
        String newValue = value.toString();
        return !newValue.equals(sharedProperties.setProperty(key, newValue));
    }

    public String getKeyStorePassword() {
        return sharedProperties.getProperty(KEY_STORE_PASSWORD);
    }

    /**
     * true only when the key existed; the file is not rewritten.
     */
    public boolean removeSharedProperty(String name) {
        return null != sharedProperties.remove(name);
    }

    public String getDomainName() {
        return instanceProperties.getProperty("domain", "");
    }

    public void setDomainName(String value) {
        // Saves only when the domain differs from the stored value; getDomainName returns empty
        // text while the key is absent.
        if (!value.equals(instanceProperties.getProperty("domain"))) {
            instanceProperties.setProperty("domain", value);
            saveInstanceProperties();
        }
    }

    public void setLastActiveTime(long lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }

    /**
     * Sliding four-hour window: each true result moves the window forward. Example: last active at
     * T, a call at T+3h returns true and resets the time to now, while a call at T+5h returns
     * false and leaves the time unchanged.
     */
    public boolean isLoggedIn() {
        if (System.currentTimeMillis() < lastActiveTime + TimeUnit.HOURS.toMillis(4)) {
            lastActiveTime = System.currentTimeMillis();
            return true;
        } else {
            return false;
        }
    }

    public boolean isAdminServerEnabled() {
        // Requires a port above 1, so -1 (disabled or unparseable), 0 and 1 all mean the admin
        // server is off.
        return adminPort > 1;
    }

    private void setAdminPort() {
        // If it's a number, save it, otherwise disable admin server
        try {
            // Example: "8080" gives 8080, while "disabled", a missing key or any other text gives
            // -1.
            adminPort = Integer.parseInt(instanceProperties.getProperty(ADMIN_PORT));
        } catch (Exception e) {
            adminPort = -1;
        }
    }

    /**
     * The key pair is stored per username and region through the device manager. The first call
     * for a pair generates one and stores it, so later calls, including in decryptAndSetDataKey,
     * read the same pair back.
     */
    public Optional<KeyPair> getEncryptionKey() {
        if (username == null) {
            logger.error("Unable to get Encryption Key before username is set.");
            return Optional.empty();
        }
        Optional<byte[]> encryptionData = deviceManager.getEncryptionKey(username, getRegion());
        Optional<KeyPair> encryptionKey;
        if (encryptionData.isPresent()) {
            encryptionKey = EncryptionUtil.bytesToEcKeyPair(encryptionData.get());
        } else {
            encryptionKey = Optional.ofNullable(EncryptionUtil.generateEcKeyPair());
            deviceManager.setEncryptionKey(username, getRegion(),
                    EncryptionUtil.getEncryptionKeyBytes(encryptionKey.orElse(null)));
        }
        return encryptionKey;
    }

    public void setEncryptionKey(byte[] key) {
        // null removes the stored key for the current username and region; otherwise the bytes
        // replace it.
        if (key == null) {
            deviceManager.removeEncryptionKey(username, getRegion(), null);
        } else {
            deviceManager.setEncryptionKey(username, getRegion(), key);
        }
    }

    public byte[] getEncryptionParams() {
        return encryptionParams;
    }

    public Configuration setEncryptionParams(byte[] newValue) {
        encryptionParams = newValue;
        return this;
    }

    public void setPlatformDeviceToken(byte[] platformDeviceToken) {
        // Same rule as setEncryptionKey: null removes the token for the current username and
        // region, and other values replace it.
        if (platformDeviceToken == null) {
            deviceManager.removePlatformDeviceToken(username, getRegion(), null);
        } else {
            deviceManager.setPlatformDeviceToken(username, getRegion(), platformDeviceToken);
        }
    }

    /**
     * Returns a stored token if one exists. Otherwise, given an APIClient, it makes up to two
     * attempts: each registers the device, then registers the result in the region, and returns
     * the token only when both steps succeed. Without a username the result is always empty.
     */
    public Optional<byte[]> getPlatformDeviceToken(APIClient apiClient, APIHost apiHost) {
        if (username != null) {
            Optional<byte[]> optPlatformDeviceToken = deviceManager.getPlatformDeviceToken(username, getRegion());
            if (optPlatformDeviceToken.isPresent()) {
                return optPlatformDeviceToken;
            } else {
                if (apiClient != null) {
                    // attempt to register the device and get a new token as long as there's an APIClient
                    // try twice
                    for (int i = 0; i < 2; i++) {
                        Optional<byte[]> encryptedDeviceToken = RegisterDevice.call(this, buildProperties, apiClient, apiHost);
                        if (encryptedDeviceToken.isPresent()
                                && RegisterDeviceInRegion.call(encryptedDeviceToken.get(), this, buildProperties, apiClient, apiHost)) {
                            return encryptedDeviceToken;
                        }
                    }
                }
            }
        }
        return Optional.empty();
    }

    // should only have one instance per run. This forces one instance per run
    public byte[] getMessageSessionUid() {
        return this.messageSessionUid;
    }

    public byte[] getCloneCode() {
        return cloneCode;
    }

    public Configuration setCloneCode(byte[] newValue) {
        cloneCode = newValue;
        return this;
    }

    public byte[] getSessionToken() {
        return sessionToken;
    }

    public Configuration setSessionToken(byte[] newValue) {
        sessionToken = newValue;
        return this;
    }

    public Authentication.SessionTokenType getSessionTokenType() {
        return sessionTokenType;
    }

    public Configuration setSessionTokenType(Authentication.SessionTokenType newValue) {
        sessionTokenType = newValue;
        return this;
    }

    public byte[] getDataKey() {
        return dataKey;
    }

    public Configuration setDataKey(byte[] dataKey) {
        this.dataKey = dataKey;
        return this;
    }

    public Optional<byte[]> getEncryptedLoginToken() {
        return Optional.ofNullable(encryptedLoginToken);
    }

    public Configuration setEncryptedLoginToken(byte[] newValue) {
        encryptedLoginToken = newValue;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public Configuration setUsername(String username) {
        logger.debug("Setting username to {}", username);
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public Configuration setPassword(String password) {
        this.password = password;
        return this;
    }

    public byte[] getAccountPrivateKey() {
        return accountPrivateKey;
    }

    public Configuration setAccountPrivateKey(byte[] newValue) {
        accountPrivateKey = newValue;
        return this;
    }

    public byte[] getAccountUid() {
        return accountUid;
    }

    public Configuration setAccountUid(byte[] accountUid) {
        this.accountUid = accountUid;
        return this;
    }

    /**
     * Read from instance properties once and then cached. A missing or negative value becomes 0,
     * while non-numeric text throws NumberFormatException and leaves the cache at -1. Setting a
     * negative value through setTestSAML makes the next call read the property again.
     */
    public int getTestSAML() {
        if (testSAML < 0) {
            String val = instanceProperties.getProperty(TEST_SAML);
            if (val == null) {
                testSAML = 0;
            } else {
                testSAML = Integer.parseInt(val);
            }
            if (testSAML < 0) {
                testSAML = 0;
            }
        }
        return testSAML;
    }

    public int setTestSAML(int newValue) {
        testSAML = newValue;
        return testSAML;
    }

    public Authentication.TwoFactorExpiration get2faExpiration() {
        return tfaExpiration;
    }

    public void set2faExpiration(Authentication.TwoFactorExpiration expiration) {
        tfaExpiration = expiration;
    }

    public Configuration reset2faExpiration() {
        tfaExpiration = null;
        return this;
    }

    public boolean isDeviceApproved() {
        // A read can cause a file write: when the key is missing, "false" is stored and the
        // instance file saved.
        if (instanceProperties.containsKey(DEVICE_APPROVED_PROPERTY)) {
            return Boolean.parseBoolean(instanceProperties.getProperty(DEVICE_APPROVED_PROPERTY));
        } else {
            setDeviceApproved(false);
            return false;
        }
    }

    public Configuration setDeviceApproved(boolean value) {
        instanceProperties.setProperty(DEVICE_APPROVED_PROPERTY, String.valueOf(value));
        saveInstanceProperties();
        return this;
    }

    public byte[] getDeviceSyncCode() {
        return deviceSyncCode;
    }

    public Configuration setDeviceSyncCode(byte[] newValue) {
        deviceSyncCode = newValue;
        return this;
    }

    public List<Authentication.TwoFactorChannelInfo> getTwoFaChannels() {
        return twoFaChannels;
    }

    public Configuration setTwoFaChannels(List<Authentication.TwoFactorChannelInfo> newValue) {
        twoFaChannels = newValue;
        return this;
    }

    public List<TwoFactorChannelData> getTwoFaChannelData() {
        return twoFaChannelData;
    }

    public Configuration setTwoFaChannelData(List<TwoFactorChannelData> newValue) {
        twoFaChannelData = newValue;
        return this;
    }

    /**
     * Returns one channel whose type matches, or null when there are no channels or no match; the
     * loop only logs when debug logging is on.
     */
    public TwoFactorChannelData getTwoFactorChannelByType(Authentication.TwoFactorChannelType channelType) {
        logger.debug("Looking for channel of type {}", channelType);
        if (twoFaChannelData == null) {
            return null;
        }
        if (logger.isDebugEnabled()) {
            for (TwoFactorChannelData ch : twoFaChannelData) {
                logger.debug("  channel: {} {} {}", ch.getChannel().toString(), ch.getChannel().getChannelName(),
                        ch.getChannel().getChannelType());
            }
        }
        return twoFaChannelData.stream().filter(channelData -> channelData.getChannel().getChannelType().equals(channelType)).findAny()
                .orElse(null);
    }

    public TwoFactorChannelData getTwoFactorChannelByUid(String channelUidEncoded) {
        // Decoding happens before the null check, so invalid Base64 throws
        // IllegalArgumentException even when no channel data is set.
        byte[] channelUid = Base64.getUrlDecoder().decode(channelUidEncoded);
        if (twoFaChannelData == null) {
            return null;
        }
        return twoFaChannelData.stream()
                .filter(channelData -> Arrays.equals(channelData.getChannel().getChannelUid().toByteArray(), channelUid))
                .findAny().orElse(null);
    }

    /**
     * @return the deviceApprovalChannels
     */
    public List<DeviceApprovalChannel> getDeviceApprovalChannels() {
        return deviceApprovalChannels;
    }

    public Configuration setDeviceApprovalChannels(List<DeviceApprovalChannel> newValue) {
        deviceApprovalChannels = newValue;
        return this;
    }

    public DeviceApprovalChannel getSelectedDeviceApprovalChannelByType(DeviceVerificationMethod method) {
        if (deviceApprovalChannels == null) {
            return null;
        }
        // Matching uses equals between each channel's method and the requested one; returns null
        // when the list is unset or nothing matches.
        return deviceApprovalChannels.stream()
                .filter(channelData -> channelData.getChannel().equals(method)).findAny()
                .orElse(null);
    }

    public String getRegion() {
        return instanceProperties.getProperty(REGION_PROPERTY);
    }

    public Configuration setRegion(String newValue) {
        // "com" is treated as "us". A real change saves the file and clears the login token, while
        // setting the current value keeps the token; a null argument throws NullPointerException.
        if ("com".equals(newValue)) {
            newValue = "us";
        }
        String currentRegion = instanceProperties.getProperty(REGION_PROPERTY);
        if (!newValue.equals(currentRegion)) {
            logger.info("Switching region from {} to {}", currentRegion, newValue);
            instanceProperties.setProperty(REGION_PROPERTY, newValue);
            this.saveInstanceProperties();
            // reset the login token if the region changes
            setEncryptedLoginToken(null);
        }
        return this;
    }

    public String validateRegion(String input) {
        // Example: "EU" becomes "eu" and is returned when the list holds "eu", while an unknown
        // region gives empty text. Only the input is lowercased; list entries are trimmed, not
        // lowercased.
        input = input.toLowerCase();
        if (getValidRegions().contains(input)) {
            return input;
        }
        return "";
    }

    public List<String> getValidRegions() {
        // Built once per initialize and cached, so later edits to the property are not seen.
        // Example: "us, eu" gives [us, eu]. When the property is absent, the fixed default list is
        // returned and cannot be added to.
        if (this.keeperRegions == null) {
            this.keeperRegions = new ArrayList<>();
            if (sharedProperties.getProperty(KEEPER_REGIONS_PROPERTY) != null) {
                String[] regions = sharedProperties.getProperty(KEEPER_REGIONS_PROPERTY).split(",");
                for (String region : regions) {
                    this.keeperRegions.add(region.trim());
                }
            } else {
                this.keeperRegions = defaultKeeperRegions;
            }
        }
        return this.keeperRegions;
    }

    /**
     * Joins with ", ": [us, eu, au] gives "us, eu, au", and an empty list gives empty text.
     */
    public String getValidRegionsAsString() {
        StringBuilder buff = new StringBuilder();
        Iterator<String> it = getValidRegions().iterator();
        if (it.hasNext()) {
            buff.append(it.next());
        }
        while (it.hasNext()) {
            buff.append(", ");
            buff.append(it.next());
        }
        return buff.toString();
    }

    /**
     * Decodes the instance transmission key and encrypts it with the build's public key, then
     * returns unpadded URL Base64. A missing key or property makes the decoder throw
     * NullPointerException.
     */
    public String getEncodedTransmissionKey() {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(EncryptionUtil.encryptWithKey(
                Base64.getUrlDecoder().decode(buildProperties.getProperty("transmission.public.key")),
                Base64.getUrlDecoder().decode(getInstanceProperty(TRANSMISSION_KEY))));
    }

    public String getAuthToken() {
        return authToken;
    }

    public Configuration setAuthToken(String newValue) {
        authToken = newValue;
        return this;
    }

    public JSONObject getSsoServiceProviderData() {
        return ssoServiceProviderData;
    }

    /**
     * Only non-empty fields overwrite stored values, so a response without a token keeps the
     * previous one. The data key is handled last.
     */
    public void setValuesFromLoginResponse(Authentication.LoginResponse loginResponse, Authentication.Salt salt) {
        if (!loginResponse.getAccountUid().isEmpty()) {
            logger.debug("Setting account UID");
            this.setAccountUid(loginResponse.getAccountUid().toByteArray());
        }
        if (!loginResponse.getEncryptedLoginToken().isEmpty()) {
            logger.debug("Setting login token");
            this.setEncryptedLoginToken(loginResponse.getEncryptedLoginToken().toByteArray());
        }
        if (!loginResponse.getEncryptedSessionToken().isEmpty()) {
            logger.debug("Setting session token");
            this.setSessionToken(loginResponse.getEncryptedSessionToken().toByteArray());
            this.setSessionTokenType(loginResponse.getSessionTokenType());
        }
        if (loginResponse.getChannelsCount() > 0) {
            this.setTwoFaChannels(loginResponse.getChannelsList());
        }
        if (!loginResponse.getCloneCode().isEmpty()) {
            this.setCloneCode(loginResponse.getCloneCode().toByteArray());
        }
        this.decryptAndSetDataKey(loginResponse, salt);
    }

    public void decryptAndSetDataKey(Authentication.LoginResponse loginResponse, Authentication.Salt salt) {
        // An empty encrypted data key leaves the stored data key unchanged; the key type in the
        // response picks how the key is decrypted.
        if (!loginResponse.getEncryptedDataKey().isEmpty()) {
            logger.debug("Setting encrypted data key");
            byte[] encryptedDataKey = loginResponse.getEncryptedDataKey().toByteArray();
            switch (loginResponse.getEncryptedDataKeyType()) {
                case BY_DEVICE_PUBLIC_KEY:
                    // decrypt the dataKey
                    if (this.getEncryptionKey().isPresent()) {
                        this.setDataKey(EncryptionUtil.decryptWithEcPrivateKey(
                                this.getEncryptionKey().get().getPrivate(), encryptedDataKey));
                    }
                    break;
                case BY_PASSWORD:
                    // Decrypts with the current password; the default empty password is used if
                    // setPassword was never called.
                    this.setDataKey(EncryptionUtil.decryptEncryptionParams(this.password, encryptedDataKey));
                    break;
                case BY_ALTERNATE:
                    // Without a non-empty salt this case does nothing. Otherwise a key is derived
                    // from the "data_key" label, the password, the salt bytes and the iteration
                    // count, then used for AES-GCM decryption.
                    if (salt != null && !salt.getSalt().isEmpty()) {
                        byte[] encKey = EncryptionUtil.deriveKeyV2("data_key", this.password,
                                salt.getSalt().toByteArray(), salt.getIterations());
                        this.setDataKey(EncryptionUtil.aesGcmDecrypt(encryptedDataKey, encKey));
                    }
                    break;
                case NO_KEY:
                case BY_BIO:
                case UNRECOGNIZED:
                    // These types are only logged; no exception is thrown, and the data key is
                    // left as it was.
                    logger.error(
                            "Data Key type " + loginResponse.getEncryptedDataKeyType() + " decryption is not implemented yet");
                    break;
                default:
                    // Any enum value not listed above throws IllegalStateException to the caller.
                    throw new IllegalStateException(
                            "Unexpected value: " + loginResponse.getEncryptedDataKeyType());
            }
        }

    }

    public Map<String, JSONObject> getServiceProviders(String theUsername) throws KeeperApiException {
        // The service is looked up lazily through SsoConnect's static injector and reused on later
        // calls.
        if (getSsoServiceProviders == null) {
            getSsoServiceProviders = SsoConnect.injector.getInstance(GetSsoServiceProviders.class);
        }
        // The raw response replaces ssoServiceProviderData even when it is null;
        // decryptAndSetTreeKey(String) later reads key_type_id from it.
        ssoServiceProviderData = getSsoServiceProviders.call(theUsername);

        // turn the array into a map
        Map<String, JSONObject> instanceMap = new HashMap<>();
        if (ssoServiceProviderData != null && ssoServiceProviderData.has("sso_services")) {
            var instances = ssoServiceProviderData.optJSONArray("sso_services");
            if (instances != null) {
                for (int i = 0; i < instances.length(); i++) {
                    JSONObject instance = instances.getJSONObject(i);
                    // Map keys are trimmed names, so two services whose names differ only by
                    // surrounding spaces collide, and the later entry wins.
                    String name = instance.getString("name").trim();
                    instanceMap.put(name, instance);
                }
            }
        }
        return instanceMap;
    }

    public Configuration set2faPushStatus(String newValue) {
        logger.debug("Push status is " + newValue);
        // Records the time with each status so get2faPushResponse can expire it after
        // MAX_2FA_VALID_TIME_MS.
        this.twoFApushStatus = newValue;
        this.twoFAtimestamp = System.currentTimeMillis();
        return this;
    }

    public String get2faPushResponse() {
        // Example: a status set at T is returned at T+5s, while at T+25s the answer is "wait".
        if (System.currentTimeMillis() - this.twoFAtimestamp < MAX_2FA_VALID_TIME_MS) {
            return this.twoFApushStatus;
        } else {
            // the status has expired
            return "wait";
        }

    }

}
