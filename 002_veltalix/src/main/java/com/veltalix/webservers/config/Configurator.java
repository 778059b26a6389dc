/*
 * Runs an interactive console setup for a single-sign-on service-provider instance. configure
 * first logs in with supplied or prompted credentials. It then either initializes a new instance
 * picked by domain name or confirms that the key of an existing instance can be fetched. After
 * that it walks through network and attribute settings, the SSL key store, the IdP SAML metadata
 * and secure key storage, then saves. Each single change goes through processSetting, which makes
 * sure a session exists and retrieves the key before applying the named setting to the injected
 * Configuration or to fields here. Fields such as keyStoreType and the two source passwords carry
 * state between calls, so they must be set before "ssl_file" is processed. The static prompt
 * helpers read from the console when one is attached, and otherwise from one shared Scanner on
 * standard input.
 */
package com.veltalix.webservers.config;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.protobuf.ByteString;
import com.veltalix.encryption.EncryptionConstants;
import com.veltalix.proto.Authentication;
import com.veltalix.sso.SsoConnect;
import com.veltalix.sso.api.APIHost;
import com.veltalix.sso.api.InitializeSsoServiceProviderInstance;
import com.veltalix.sso.api.Initializor;
import com.veltalix.sso.api.SsoGetKey;
import com.veltalix.sso.api.SsoSetSetting;
import com.veltalix.sso.api.SsoSync;
import com.veltalix.sso.apirest.StartLogin;
import com.veltalix.sso.apirest.datatype.DeviceApprovalChannel;
import com.veltalix.sso.apirest.datatype.KeeperApiException;
import com.veltalix.sso.apirest.datatype.LoginResult;
import com.veltalix.sso.apirest.datatype.TwoFactorChannelData;
import com.veltalix.typesafety.IDPType;
import com.veltalix.typesafety.KeyStoreName;
import com.veltalix.util.sks.SKSBriviraKeyStore;
import com.veltalix.util.sks.SKSFiles;
import com.veltalix.util.sks.SKSLunaKeyStore;
import com.veltalix.util.sks.SKSManager;
import com.veltalix.util.sks.SKSMockInaccessibleKeyStore;
import com.veltalix.util.sks.SKSMockKeyStore;
import com.veltalix.util.sks.SecureKeyStorageType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.util.StringUtil;
import org.json.JSONObject;

/**
 * A Guice singleton, so within one injector the same object keeps the SSL and secure-key-storage
 * values collected across prompts.
 */
@Singleton
public class Configurator {

    private static final Logger logger = LogManager.getLogger(Configurator.class);
    /**
     * One shared Scanner over standard input, used whenever System.console() is null. Scanner
     * buffers input ahead, so a second Scanner on System.in could miss text this one has already
     * read.
     */
    private static final Scanner inputReader = new Scanner(System.in);

    private final Configuration configuration;
    private final Initializor initializor;
    private final KeyStoreName keyStoreName;

    /**
     * Set only by the "key_store_type" setting to "jks" or "pkcs12", and read when "ssl_file" is
     * processed.
     */
    private String keyStoreType;
    private String sslFileName;

    /**
     * Both passwords start as empty strings, so processSSLCert receives "" rather than null when
     * no password step has run.
     */
    private String sourceKeyStorePassword = "";
    private String sourceKeyPassword = "";

    private String samlFileName;

    /**
     * Secure key storage state. It is filled by configureSecureKeyStorage, and all entries
     * collected in sksProperties are written to data/sks.properties at the end of that method.
     */
    private boolean sksEnabled = false;
    private String sksTypeName = SecureKeyStorageType.get("Luna").getLongName();
    private SecureKeyStorageType sksType = null;
    /**
     * Placeholder list of device parameter names, replaced by the chosen type's default property
     * names once a type is picked.
     */
    private String sksDeviceParameters = "slot,password";
    private String sksCertificateFile = null;
    private String sksCertificateFilePassword = null;
    private String sloEndpointPreference = null;
    private String ssoEndpointPreference = null;
    private Properties sksProperties = new Properties();

    private final APIHost apiHost;
    private final InitializeSsoServiceProviderInstance initializeSsoServiceProviderInstance;
    private final SsoSync ssoSync;
    private final SsoSetSetting ssoSetSetting;
    private final SsoGetKey ssoGetKey;
    private final StartLogin startLogin;

    /**
     * Prompt texts. Those containing %s or %d are format strings whose argument is the current
     * value, shown as the default.
     */
    private static final String CONFIGURE_NETWORK_PROMPT = "Do you want to configure Hostname, SSL Port, Signing, or Field Mappings? (y/N): ";
    private static final String INFO_BLANK_ENTRY_PROMPT = "To keep the current setting or skip a prompt, leave the entry blank";
    private static final String IDP_SAML_METADATA_FILENAME_PROMPT = "\nPath and name of the IDP SAML metadata file: ";
    private static final String IDP_SELECTION_PROMPT = "Please enter the number of your IDP (current value = %d): ";
    public static final String KEEPER_PASSWORD_PROMPT = "Keeper admin password: ";
    public static final String KEEPER_REGION_PROMPT = "Region (%s): ";
    public static final String KEEPER_USERNAME_PROMPT = "Keeper admin username: ";
    public static final String DEVICE_VERIFICATION_CHANNEL_HEADER = "Please select a device verification method:";
    public static final String DEVICE_VERIFICATION_CHANNEL_PROMPT = "Enter the index of the selected method: ";
    public static final String DEVICE_VERIFICATION_PROMPT = "Please enter your device verification code: ";
    public static final String TWO_FACTOR_CHANNEL_HEADER = "Select a 2FA method:";
    public static final String TWO_FACTOR_CHANNEL_PROMPT = "Enter the index of the selected method: ";
    public static final String TWO_FACTOR_PROMPT = "Please enter your two factor code: ";

    private static final String SAML_EMAIL_MAPPING_PROMPT = "SAML Attribute mapping for Email Address";
    private static final String SAML_FIRST_NAME_MAPPING_PROMPT = "SAML Attribute mapping for First Name";
    private static final String SAML_LAST_NAME_MAPPING_PROMPT = "SAML Attribute mapping for Last Name";

    private static final String SKS_CERTIFICATE_CHAIN_MESSAGE_1 = "A certificate chain is required in order to store an encryption key.";
    private static final String SKS_CERTIFICATE_CHAIN_MESSAGE_2 = "You may use the SSL certificate file entered previously, or use a different one.";
    private static final String SKS_CERTIFICATE_STORE_FILE_PROMPT = "Certificate chain file (%s): ";
    private static final String SKS_CERTIFICATE_STORE_PASSWORD_PROMPT = "Certificate chain file password (none): ";
    private static final String SKS_CONFIGURE_PROMPT = "\nConfigure Secure Key Storage (y/N): ";
    private static final String SKS_DEVICE_PARAMETERS_PROMPT = "Secure storage device access parameters (%s): ";
    private static final String SKS_ENABLE_PROMPT = "\nEnable Secure Key Storage (y/N): ";
    private static final String SKS_INFO_MESSAGE = "IMPORTANT: Make sure that this server is already connected to a networked HSM or other secure key storage device.";
    private static final String SKS_TYPE_PROMPT = "Type of Secure Key Storage - [Luna, AWSv2, or Mock] (%s): ";

    private static final String SSL_KEY_PASSWORD_PROMPT = "SSL Key Password (if any): ";
    private static final String SSL_KEY_STORE_FILENAME_PROMPT = "\nPath and name of the SSL Key Store file (.jks or .pfx): ";
    private static final String SSL_KEY_STORE_FILETYPE_PROMPT = "Key Store File Type (JKS or PFX)? [j,jks,p,pfx,p12] (default: PKCS 12): ";
    private static final String SSL_KEY_STORE_PASSWORD_PROMPT = "SSL Key Store Password (if any): ";

    private static final String SSO_CONNECT_EXTERNAL_HOSTNAME_PROMPT = "SSO Connect external hostname (public FQDN)";
    private static final String SSO_CONNECT_EXTERNAL_SSL_PORT_PROMPT = "SSO Connect external SSL port";
    private static final String SSO_CONNECT_INTERNAL_IP_PROMPT = "SSO Connect internal IP, if different (empty response to remove setting)";
    private static final String SSO_CONNECT_INTERNAL_PORT_PROMPT = "SSO Connect internal port, if different (empty response  to remove setting)";

    private static final String SSO_DOMAIN_PROMPT_1 = "Please choose from the following list of SSO Domain Names:";
    private static final String SSO_DOMAIN_PROMPT_2 = "\nEnter a name from above, empty response will cancel: ";

    private static final String SLO_ENDPOINT_PREFERENCE_PROMPT = "Prefer Post or Redirect for SLO: ";
    private static final String SSO_ENDPOINT_PREFERENCE_PROMPT = "Prefer Post or Redirect for SSO: ";
    private static final String USE_CERTIFICATES_FOR_SAML_PROMPT = "Use Certificates to decrypt and sign the SAML requests and responses? (y/N)";

    @Inject
    public Configurator(APIHost apiHost, Configuration configuration, Initializor initializor,
                        InitializeSsoServiceProviderInstance initializeSsoServiceProviderInstance,
                        SsoSync ssoSync, SsoSetSetting ssoSetSetting, SsoGetKey ssoGetKey, KeyStoreName keyStoreName, StartLogin startLogin) {
        this.apiHost = apiHost;
        this.configuration = configuration;
        this.initializor = initializor;
        this.initializeSsoServiceProviderInstance = initializeSsoServiceProviderInstance;
        this.keyStoreName = keyStoreName;
        this.ssoSync = ssoSync;
        this.ssoSetSetting = ssoSetSetting;
        this.ssoGetKey = ssoGetKey;
        this.startLogin = startLogin;

        // The endpoint preferences are copied here so the SAML prompts can show them as current
        // values and replace them locally when the user answers.
        sloEndpointPreference = configuration.getSloEndpointPreference();
        ssoEndpointPreference = configuration.getSsoEndpointPreference();
    }

    /**
     * The steps must run in this order: login creates the session, and the initialize or get_key
     * step makes the instance key available for every later processSetting call. Remote errors
     * from those steps propagate to the caller.
     */
    public void configure(Map<String, String> authValues) throws KeeperApiException {

        if (!login(authValues)) {
            logger.error("Unable to login");
            System.out.println("Unable to login");
            return;
        }

        // An instance id of 0 means no instance has been set up for this server yet, so the user
        // picks a domain to initialize. Otherwise only the key lookup is checked.
        if (configuration.getSsoInstanceId() == 0) {
            if (!initializer(authValues)) {
                return;
            }
        } else {
            // "get_key" returns true right after retrieveKey succeeds, so this call only proves
            // the key can be fetched.
            if (!processSetting(authValues, "get_key", "")) {
                System.out.println("unable to get the sso key");
                return;
            }
        }

        System.out.println(INFO_BLANK_ENTRY_PROMPT);

        // configureSettings saves on its own when the user opts in, so the shared settings may be
        // saved twice during one run.
        configureSettings(authValues);
        configureSSL(authValues);

        configureSaml(authValues);

        configureSecureKeyStorage(authValues);

        saveSettings();
    }

    /**
     * Applies one named setting and returns true on success, or false after printing why. A login
     * is attempted only when no session token exists. Every setting except "initialize" first
     * needs a successful retrieveKey response. Some settings write shared properties, some write
     * instance properties, and some only update fields of this object for later steps.
     */
    public boolean processSetting(Map<String, String> authValues, String setting, String value) throws KeeperApiException {

        if (configuration.getSessionToken() == null && !login(authValues)) {
            logger.error("Unable to login");
            System.out.println("Unable to login");
            return false;
        }

        // Dispatched before the key lookup, so instance initialization does not depend on
        // retrieveKey succeeding.
        if ("initialize".equals(setting))
            return initializeInstance(authValues, value);

        JSONObject retrieveKeyResponse = ssoGetKey.retrieveKey();

        if (!"success".equals(retrieveKeyResponse.optString("result"))) {
            System.out.println("unable to get the sso key from Keeper");
            return false;
        }

        switch (setting) {
            case "get_key":
                return true;
            case "key_store_type":
                // Normalized to one of two values. For example, " JKS " and "j" become "jks",
                // while "pfx", "p12", blank or anything else become "pkcs12".
                keyStoreType = value.trim().toLowerCase();
                if ("j".equals(keyStoreType) || "jks".equals(keyStoreType)) {
                    keyStoreType = "jks";
                } else {
                    keyStoreType = "pkcs12";
                }
                break;
            case "key_store_password":
                sourceKeyStorePassword = value.trim();
                break;
            case "key_password":
                sourceKeyPassword = value.trim();
                break;
            case "key_type":
                configuration.setKeyType(EncryptionConstants.KeyType.get(value));
                break;
            case "ssl_file":
                sslFileName = value;
                // A blank file name counts as success here. configureSSL, however, returns before
                // reaching this case when the name is blank.
                if (StringUtil.isBlank(sslFileName)) {
                    System.out.println("No SSL KeyStore file supplied.");
                    return true; // not really an error
                }
                File sslFile = new File(sslFileName);
                if (!sslFile.exists()) {
                    System.out.println("SSL KeyStore file does not exist: " + sslFileName);
                    System.out.println("Invalid SSL KeyStore file.  Please try again.");
                    return false;
                }
                try {
                    // Uses the type and passwords stored by the earlier "key_store_type",
                    // "key_store_password" and "key_password" calls, so those must come first. Any
                    // exception from processing is turned into a false result.
                    if (!ssoSetSetting.processSSLCert(sslFile, sourceKeyStorePassword, sourceKeyPassword, keyStoreType, false)) {
                        System.out.println("Unable to process the keystore file: " + sslFile.getAbsolutePath());
                        System.out.println("Invalid SSL KeyStore file.  Please try again.");
                        return false;
                    }
                } catch (Exception ex) {
                    System.out.println("Unable to process the Key Store.  Please check the password and format: " + ex.getMessage());
                    return false;
                }
                break;
            case "saml_file":
                samlFileName = value;
                // Unlike the SSL file, a blank SAML file name is a failure. This makes
                // configureSaml print its retry message instead of treating the answer as a skip.
                if (StringUtil.isBlank(samlFileName)) {
                    System.out.println("No SAML file supplied.");
                    return false;
                }
                File samlFile = new File(samlFileName);
                if (!samlFile.exists()) {
                    System.out.println("SAML file does not exist: " + samlFileName);
                    return false;
                }
                return ssoSetSetting.processSamlFile(samlFile, false);
            case "sign_idp_traffic":
                // The value is normalized, and the case then falls through with no break into the
                // shared-property store below. For example, "Yes" becomes "true" and "maybe"
                // becomes "false".
                value = isTrue(value) ? "true" : "false";
            case "sso_connect_host":
            case "sso_ssl_port":
            case "map_first_name":
            case "map_last_name":
            case "map_email":
                configuration.setSharedProperty(setting, value);
                break;
            case "slo_endpoint_preference":
            case "sso_endpoint_preference":
                // The check is case-insensitive and the value is stored lowercased. For example,
                // "POST" is stored as "post", while "get" is rejected with false.
                String theValue = value.toLowerCase();
                if (!(theValue.equals("post") || theValue.equals("redirect"))) {
                    System.out.println("\nERROR: Allowed values for endpoints are 'post' or 'redirect'\n");
                    return false;
                }
                configuration.setSharedProperty(setting, value.toLowerCase());
                break;
            case "idp_type":
                // allow selection as number or name
                try {
                    configuration.setSharedProperty(setting, IDPType.values()[Integer.parseInt(value.trim())].getName());
                } catch (Exception e) {
                    configuration.setSharedProperty(setting, IDPType.get(value.trim()).getName());
                }
                break;
            case "admin_port":
                configuration.setAdminPort(value);
                break;
            case "private_ip":
            case "private_port":
                // The answer "r" deletes the entry. Any other value is stored in the instance
                // properties rather than the shared ones.
                if ("r".equals(value)) {
                    configuration.getInstanceProperties().remove(setting);
                } else {
                    configuration.getInstanceProperties().setProperty(setting, value);
                }
                break;
            default:
                System.out.println("\nERROR: invalid setting: " + setting);
                return false;
        }
        return true;
    }

    /**
     * Sets up this server as an instance of the named provider. It finds the provider among those
     * the user can see and records the domain name. It requires encryption params and decrypts the
     * provider's tree key. It then asks the remote side to initialize the instance, passes the
     * returned auth token to the initializor, and finally runs a sync. Each failure prints a
     * message and returns false.
     */
    private boolean initializeInstance(Map<String, String> authValues, String serviceProviderName) throws KeeperApiException {
        JSONObject ssoServiceProviderInfo = configuration.getServiceProviders(authValues.get("username")).get(serviceProviderName);
        if (ssoServiceProviderInfo == null) {
            System.out.println("ERROR: No access to a service provider called " + serviceProviderName);
            return false;
        }

        logger.debug("Initializing SSO Connect instance for {}", serviceProviderName);

        configuration.setDomainName(serviceProviderName);
        // By this point the domain name has already been stored in the configuration, even when
        // this check fails.
        if (configuration.getEncryptionParams() == null) {
            logger.error("No encryption params available - need to wait until after calling account_summary after login.");
            return false;
        }

        JSONObject ssoServiceProviderData = configuration.getSsoServiceProviderData();
        // The tree key must be decrypted before the remote initialize call and before
        // initializor.go runs. Missing "tree_key" or "key_type_id" fields make getString or getInt
        // throw a JSONException.
        configuration.decryptAndSetTreeKey(ssoServiceProviderData.getString("tree_key"),
                ssoServiceProviderData.getInt("key_type_id"));

        // Sends the provider id, the current instance id (0 for a fresh setup) and the display
        // name of the JVM default locale.
        JSONObject initializeInstanceResponse = initializeSsoServiceProviderInstance.call(
                authValues.get("username"),
                String.valueOf(ssoServiceProviderInfo.getLong("sso_service_provider_id")),
                String.valueOf(configuration.getSsoInstanceId()),
                Locale.getDefault().getDisplayName()
        );

        if (!"success".equals(initializeInstanceResponse.optString("result"))) {
            logger.error("sso_service_provider_id={}, sso_instance_id={}",
                    ssoServiceProviderInfo.getLong("sso_service_provider_id"), configuration.getSsoInstanceId());
            logger.error("Unable to initialize instance.  " + initializeInstanceResponse.optString("message"));
            System.out.println("Unable to initialize instance.  " + initializeInstanceResponse.optString("message"));
            return false;
        }

        // The initializor reports failure by returning a message, and null means success.
        String errorMessage = initializor.go(initializeInstanceResponse.optString("auth_token"));
        if (errorMessage != null) {
            System.out.println(errorMessage);
            return false;
        }

        // The sync runs only after every earlier step has succeeded.
        ssoSync.sync(true);
        return true;
    }

    /**
     * Returns the decoded key material from the provider's "keys" object, or null if there is no
     * "keys" object or every candidate field is blank. The first non-blank field wins, in this
     * order: encryption_params, rsa_public_key, ecc_public_key, rsa_encrypted_private_key,
     * ecc_encrypted_private_key. For example, a blank encryption_params with a filled
     * rsa_public_key decodes the RSA public key.
     */
    public byte[] getEncryptionKeyParams(JSONObject ssoServiceProviderInfo) {
        // Get the encryption params looking in several places
        JSONObject keyData = ssoServiceProviderInfo.optJSONObject("keys");
        if (keyData == null) {
            logger.debug("No keys data found in enterprise_data object {}", String.valueOf(ssoServiceProviderInfo));
            return null;
        }

        String params = keyData.optString("encryption_params");
        if (StringUtils.isBlank(params)) {
            params = keyData.optString("rsa_public_key");
            if (StringUtils.isBlank(params)) {
                params = keyData.optString("ecc_public_key");
                if (StringUtils.isBlank(params)) {
                    params = keyData.optString("rsa_encrypted_private_key");
                    if (StringUtils.isBlank(params)) {
                        params = keyData.optString("ecc_encrypted_private_key");
                        if (!StringUtils.isBlank(params)) {
                            logger.debug("Found ecc_encrypted_private_key in keys data");
                        }
                    } else {
                        logger.debug("Found rsa_encrypted_private_key in keys data");
                    }
                } else {
                    logger.debug("Found ecc_public_key in keys data");
                }
            } else {
                logger.debug("Found rsa_public_key in keys data");
            }
        } else {
            logger.debug("Found encryption_params in keys data");
        }

        if (StringUtils.isBlank(params)) {
            logger.error("Did not find keys data in {}", ssoServiceProviderInfo.toString());
            return null;
        }

        // Uses the URL-safe Base64 alphabet. Text containing '+' or '/' makes decode throw
        // IllegalArgumentException.
        return Base64.getUrlDecoder().decode(params);
    }

    /**
     * Repeats until "ssl_file" succeeds, or stops when the file name is left blank. On each pass
     * the passwords and type are set before "ssl_file", because processing reads them. A remote
     * error ends the SSL step after printing the message, and the rest of configure still runs.
     */
    private void configureSSL(Map<String, String> authValues) {

        try {
            do {
                sslFileName = readLine(SSL_KEY_STORE_FILENAME_PROMPT);
                if (StringUtil.isBlank(sslFileName)) {
                    System.out.println("No SSL Key Store file supplied.");
                    return;
                }

                // The char array from readPassword becomes a String. Without a console, the
                // fallback read echoes the input and trims it.
                processSetting(authValues, "key_store_password", new String(readPassword(SSL_KEY_STORE_PASSWORD_PROMPT)));
                processSetting(authValues, "key_password", new String(readPassword(SSL_KEY_PASSWORD_PROMPT)));

                String filetype = null;
                // The type is inferred by substring, not by suffix. For example, "certs.jks" gives
                // "jks", "site.p12" gives "pkcs12", and "store.bin" leads to a prompt where a
                // blank answer means "pkcs12".
                if (sslFileName.contains(".jks")) {
                    filetype = "jks";
                } else if (sslFileName.contains(".pfx") || sslFileName.contains(".p12")) {
                    filetype = "pkcs12";
                } else {
                    filetype = readLine(SSL_KEY_STORE_FILETYPE_PROMPT);
                    if (StringUtil.isBlank(filetype)) {
                        filetype = "pkcs12";
                    }
                }
                processSetting(authValues, "key_store_type", filetype);

            } while (!processSetting(authValues, "ssl_file", sslFileName));
        } catch (KeeperApiException kex) {
            System.out.println(kex.getMessage());
            SsoConnect.importantMessage(kex.getMessage());
        }
    }

    /**
     * Lists the provider names the user can see and asks for one. A blank answer cancels with
     * false. A name that matches is handed to processSetting "initialize", whose result is
     * returned. An unknown name prints an error and asks again. Names must match the map keys
     * exactly, including case.
     */
    private boolean initializer(Map<String, String> authValues) throws KeeperApiException {

        Map<String, JSONObject> instanceMap = configuration.getServiceProviders(authValues.get("username"));
        // A user with no providers cannot continue, so configure stops.
        if (instanceMap.size() == 0) {
            System.out.println("This user does not manage any SSO Connect instances.  Please create one in the Keeper Admin Console.");
            return false;
        }

        System.out.println(SSO_DOMAIN_PROMPT_1);
        for (String name : instanceMap.keySet()) {
            System.out.println(name);
        }

        JSONObject ssoServiceProviderInfo = null;
        do {
            String domainName = readLine(SSO_DOMAIN_PROMPT_2);
            if (StringUtil.isBlank(domainName)) {
                return false;
            }
            ssoServiceProviderInfo = instanceMap.get(domainName);
            if (ssoServiceProviderInfo != null) {
                return processSetting(authValues, "initialize", domainName);
            }

            System.out.println("\nError: invalid domain name.\n");
        } while (ssoServiceProviderInfo == null);

        return false;
    }

    /**
     * Asks for metadata files until one is processed or the answer is blank. After a file is
     * accepted, it asks for the SSO and then the SLO endpoint preference, each shown with its
     * current value. A blank answer keeps the current value. Only "post" or "redirect" is
     * accepted, in any case.
     */
    private void configureSaml(Map<String, String> authValues) throws KeeperApiException {

        while (true) {
            samlFileName = readLine(IDP_SAML_METADATA_FILENAME_PROMPT);
            if (StringUtil.isBlank(samlFileName)) {
                System.out.println("No IDP SAML XML metadata file supplied.");
                return;
            }
            if (processSetting(authValues,"saml_file", samlFileName)) {
                System.out.println("IDP SAML metadata file processed: " + samlFileName);
                boolean ok = false;
                while (!ok) {
                    String response = readLine(String.format("%s(%s): ", SSO_ENDPOINT_PREFERENCE_PROMPT, ssoEndpointPreference));
                    if (StringUtil.isBlank(response)) {
                        ok = true;
                        break;
                    }
                    response = response.toLowerCase();
                    if (response.equals("post") || response.equals("redirect")) {
                        // The field is updated before processSetting. If the save fails, the loop
                        // asks again and shows the new value as current.
                        ssoEndpointPreference = response;
                        ok = processSetting(authValues, "sso_endpoint_preference", ssoEndpointPreference);
                    } else {
                        System.out.println("\nPlease enter 'post' or 'redirect'");
                    }
                }

                ok = false;
                while(!ok) {
                    String response = readLine(String.format("%s(%s): ", SLO_ENDPOINT_PREFERENCE_PROMPT, sloEndpointPreference));
                    if (StringUtil.isBlank(response)) {
                        ok = true;
                        break;
                    }
                    response = response.toLowerCase();
                    if (response.equals("post") || response.equals("redirect")) {
                        sloEndpointPreference = response;
                        ok = processSetting(authValues, "slo_endpoint_preference", sloEndpointPreference);
                    } else {
                        System.out.println("\nPlease enter 'post' or 'redirect'");
                    }
                }

                return;
            }

            System.out.println("Invalid IDP SAML XML metadata file.  Please try again.");
        }
    }

    /**
     * When the first answer is neither blank nor a false word, this walks the user through the
     * storage type, device parameters and certificate chain, collecting all of them in
     * sksProperties. Whatever the first answer, it still asks whether to enable secure storage and
     * writes the properties file. An answer such as "maybe" also starts the full setup.
     */
    private void configureSecureKeyStorage(Map<String, String> authValues) {
        String response = readLine(SKS_CONFIGURE_PROMPT);
        if (!StringUtil.isBlank(response) && !isFalse(response)) {

            System.out.println(SKS_INFO_MESSAGE);
            SecureKeyStorageType foundType = null;
            keyStorageLoop: while(true) {
                while (true) {
                    response = readLine(String.format(SKS_TYPE_PROMPT, sksTypeName));
                    if (StringUtil.isBlank(response))
                        response = sksTypeName;
                    // Lookup by the typed or default name. A null result means the type is unknown
                    // and the user is asked again.
                    foundType = SecureKeyStorageType.get(response);
                    if (foundType != null) {
                        break;
                    }

                    System.out.printf("-- We don't support the %s type yet.  Please try again.", response);
                }

                sksType = foundType;
                sksTypeName = foundType.getName();
                sksProperties.setProperty("secure_key_storage.type", foundType.getName());

                // Each known type supplies its default property names as the suggested parameter
                // list. An empty string means no parameters are prompted one by one.
                switch(sksType) {
                    case Luna:
                        sksDeviceParameters = getPropNames(SKSLunaKeyStore.getDefaultProperties());
                        break;
                    case AWSv2:
                        sksDeviceParameters = getPropNames(SKSBriviraKeyStore.getDefaultProperties());
                        break;
                    case Mock:
                        sksDeviceParameters = getPropNames(SKSMockKeyStore.getDefaultProperties());
                        break;
                    case MockInaccessible:
                        sksDeviceParameters = getPropNames(SKSMockInaccessibleKeyStore.getDefaultProperties());
                        break;
                    default:
                        sksDeviceParameters = "";
                }
                // The AES bit length is always stored as 256, before the user's parameters, so a
                // typed AESBitLength value stored later overrides it.
                sksProperties.setProperty(SKSManager.constructSKSPropertyName(sksType, "AESBitLength"), "256");

                response = readLine(String.format(SKS_DEVICE_PARAMETERS_PROMPT, sksDeviceParameters));
                if (StringUtil.isBlank(response))
                    response = sksDeviceParameters;

                // If the type has no default parameter names, the typed list is not walked. It is
                // still recorded in the "properties" entry below.
                if (StringUtil.isNotBlank(sksDeviceParameters)) {
                    String[] params = response.split(",");
                    String prop = "";
                    String value = "";
                    String prompt = "?";
                    Object defaultValue = null;

                    // For example, the answer "slot,password" asks for slot until the answer is
                    // non-blank, asks once for password with hidden input, and stores both under
                    // property names built from the type.
                    for(String param : params) {
                        defaultValue = null;
                        prop = param.trim();
                        // The certificate key store file and password are skipped here because
                        // they are collected by the certificate chain prompts below.
                        if(prop.equals("certificateKeyStore.file") || prop.equals("certificateKeyStore.password"))
                            continue;

                        if (prop.equals("AESBitLength")) {
                            defaultValue = Integer.valueOf("256");
                        }

                        value = "";
                        // Non-password values are asked again until non-blank, unless a default
                        // fills them. For AESBitLength a blank answer becomes "256". Password
                        // prompts run once, and a blank password is accepted.
                        while (StringUtil.isBlank(value)) {
                            if (prop.toLowerCase().contains("password")) {
                                value = new String(readPassword(String.format("  %s: ", prop)));
                            } else {
                                if (defaultValue != null) {
                                    prompt = String.format("  %s (%s): ", prop, defaultValue.toString());
                                } else {
                                    prompt = String.format("  %s: ", prop);
                                }
                                value = readLine(prompt);
                            }
                            if (StringUtil.isBlank(value) && defaultValue != null) {
                                value = defaultValue.toString();
                            }
                            if (prop.toLowerCase().contains("password")) {
                                break;
                            }
                        }
                        if (prop.toLowerCase().contains("password")) {
                            // Password values are stored Base64-encoded from their
                            // platform-default-charset bytes, so anything reading the file must
                            // decode them.
                            value = Base64.getEncoder().encodeToString(value.getBytes());
                        }
                        sksProperties.setProperty(SKSManager.constructSKSPropertyName(sksType, prop), value);
                    }
                }
                // AESBitLength is always listed first among the stored property names.
                response = "AESBitLength" + "," + response;
                // Removes a trailing comma. For example, a type with no parameters leaves response
                // "", which becomes "AESBitLength," and is then trimmed to "AESBitLength".
                if (response.endsWith(",")) {
                    response = response.substring(0, response.length() - 1);
                }
                sksProperties.setProperty(SKSManager.constructSKSPropertyName(sksType, "properties"), response);

                System.out.println(SKS_CERTIFICATE_CHAIN_MESSAGE_1);
                System.out.println(SKS_CERTIFICATE_CHAIN_MESSAGE_2);

                // The default certificate file comes from the injected key store name, so the SSL
                // store entered earlier can be reused by pressing enter.
                sksCertificateFile = keyStoreName.get();
                while (true) {
                    response = readLine(String.format(SKS_CERTIFICATE_STORE_FILE_PROMPT, sksCertificateFile));
                    if (!StringUtil.isBlank(response))
                        sksCertificateFile = response;

                    // Files.isReadable is also false for a file that does not exist, so a missing
                    // path asks for the file again.
                    if(!Files.isReadable(Paths.get(sksCertificateFile))) {
                        System.out.println("-- No permission to read file: " + sksCertificateFile);
                        continue;
                    }

                    sksProperties.setProperty(SKSManager.constructSKSPropertyName(sksType, "certificateKeyStore.file"), sksCertificateFile);
                    while(true) {
                        response = new String(readPassword(SKS_CERTIFICATE_STORE_PASSWORD_PROMPT));
                        char[] password = null;
                        // A blank password means a null char array is passed to the loader, and no
                        // password property is stored.
                        if (StringUtil.isBlank(response)) {
                            sksCertificateFilePassword = null;
                        } else {
                            password = response.toCharArray();
                            sksCertificateFilePassword = Base64.getEncoder().encodeToString(response.getBytes());
                        }

                        try {
                            // The chain is loaded with the fixed arguments "1" and "JKS". A null
                            // result is turned into an exception so it gets the same retry
                            // handling as a load error.
                            Certificate[] certChain = SKSFiles.loadCertificateChain(sksCertificateFile, "1", "JKS", password);
                            if (certChain == null) {
                                throw new IllegalStateException("Unable to read certificate file.  Check file permissions and password for " + sksCertificateFile);
                            }
                            System.out.format("  %d certificates found\n", certChain.length);
                            if (sksCertificateFilePassword != null) {
                                sksProperties.setProperty(SKSManager.constructSKSPropertyName(sksType, "certificateKeyStore.password"), sksCertificateFilePassword);
                            }
                            // The labeled break leaves all three loops at once, ending the type,
                            // parameter and certificate setup.
                            break keyStorageLoop;
                        } catch(Exception ex) {
                            ex.printStackTrace();
                            System.out.println("-- " + ex.getMessage());
                            System.out.println("-- Unable to load certificate chain.  Please try again.");
                        }
                    }
                }
            }
        }

        String enableResponse = readLine(SKS_ENABLE_PROMPT);
        // Only a true word enables secure storage, and a blank or any other answer disables it.
        sksEnabled = isTrue(enableResponse);
        logger.debug("Setting SKS.ENABLED to " + sksEnabled);
        sksProperties.setProperty("secure_key_storage.enabled", String.valueOf(sksEnabled));

        // The provider id is copied into the storage file along with the collected settings.
        sksProperties.setProperty("sso_service_provider_id", configuration.getSharedProperty("sso_service_provider_id"));
        SKSFiles.saveSksProperties(sksProperties, "data/sks.properties");
    }

    /**
     * Asks until the answer is a true word. A blank or false word returns at once without saving,
     * and any other text asks again. It then prompts each network and mapping setting, normalizes
     * the signing flag, lets the user pick an IDP type by id, and saves the shared and instance
     * properties.
     */
    private void configureSettings(Map<String, String> authValues) throws KeeperApiException {
        String configureSettings;
        do {
            configureSettings = readLine(CONFIGURE_NETWORK_PROMPT);
            if (StringUtil.isBlank(configureSettings) || isFalse(configureSettings))
                return;
        } while(!isTrue(configureSettings));

        promptAndSetSetting(authValues, SSO_CONNECT_EXTERNAL_HOSTNAME_PROMPT, "sso_connect_host", true);
        promptAndSetSetting(authValues, SSO_CONNECT_EXTERNAL_SSL_PORT_PROMPT, "sso_ssl_port", true);
        promptAndSetSetting(authValues, SSO_CONNECT_INTERNAL_IP_PROMPT, "private_ip", false);
        promptAndSetSetting(authValues, SSO_CONNECT_INTERNAL_PORT_PROMPT, "private_port", false);
        promptAndSetSetting(authValues, SAML_FIRST_NAME_MAPPING_PROMPT, "map_first_name", true);
        promptAndSetSetting(authValues, SAML_LAST_NAME_MAPPING_PROMPT, "map_last_name", true);
        promptAndSetSetting(authValues, SAML_EMAIL_MAPPING_PROMPT, "map_email", true);
        promptAndSetSetting(authValues, USE_CERTIFICATES_FOR_SAML_PROMPT, "sign_idp_traffic", true);

        // Normalized again because a blank answer at the prompt keeps the old stored text, which
        // may not be "true" or "false".
        configuration.setSharedProperty("sign_idp_traffic", isTrue(configuration.getSharedProperty("sign_idp_traffic")) ? "true" : "false");

        for (IDPType type : IDPType.values()) {
            System.out.println("  " + type.getId() + " " + type.getName());
        }
        // The current type's id is shown as the default in the selection prompt.
        int idpIndex = IDPType.get(configuration.getSharedProperty("idp_type")).getId();
        while (true) {
            String value = readLine(String.format(IDP_SELECTION_PROMPT, idpIndex));
            if (StringUtil.isBlank(value)) {
                break;
            }
            try {
                idpIndex = Integer.parseInt(value);
                // Only numbers from 1 to the count of IDP types are accepted. Other numbers and
                // non-numeric text ask again without a message.
                if (idpIndex < 1 || idpIndex > IDPType.values().length) {
                    continue;
                }
                processSetting(authValues, "idp_type", IDPType.fromId(idpIndex).getName());
            } catch (Exception e) {
                continue;
            }

            break;
        }
        saveSettings();

    }

    /**
     * Shows the current shared or instance value, or "Not Set" when blank, as the default. A blank
     * answer leaves the setting untouched. The boolean result of processSetting is not checked
     * here.
     */
    private void promptAndSetSetting(Map<String, String> authValues, String message, String propertyName, boolean sharedProperty) throws KeeperApiException {

        String propertyValue = (sharedProperty) ? configuration.getSharedProperty(propertyName) : configuration.getInstanceProperty(propertyName);
        String value = readLine(message + " (" + (StringUtil.isBlank(propertyValue) ? "Not Set" : propertyValue) + ") : ");

        if (!StringUtil.isBlank(value)) {
            processSetting(authValues, propertyName, value);
        }
    }

    /**
     * Returns true right away when the caller supplied a session token. Otherwise it logs in with
     * the username, password and region from authValues, prompting for any that are missing. On
     * success it stores the login response values in the configuration and writes the username and
     * password back into authValues. A blank prompted username or password, or a remote exception,
     * gives false.
     */
    private boolean login(Map<String, String> authValues) {

        if (authValues.get("session_token") != null)
            return true;

        String username = authValues.get("username");
        String password = authValues.get("password");
        String region = authValues.get("region");
        // A valid region from the caller is applied; an invalid one is asked for below.
        if (!StringUtil.isBlank(region) && !(region = configuration.validateRegion(region.trim())).isEmpty()) {
            apiHost.setRegion(region);
        }

        Authentication.LoginResponse loginResponse = null;

        boolean retryLogin = true;
        loginLoop:
        while (retryLogin) {
            retryLogin = false;

            if (StringUtil.isBlank(region)) {
                askUserForRegion(configuration, apiHost);
                region = configuration.getRegion();
            }

            if (StringUtil.isBlank(username)) {
                username = readLine(KEEPER_USERNAME_PROMPT);
                username = username.toLowerCase().trim();
                if (StringUtil.isBlank(username)) {
                    return false;
                }
            }

            if (StringUtil.isBlank(password)) {
                password = new String(readPassword(KEEPER_PASSWORD_PROMPT));
                if (StringUtil.isBlank(password)) {
                    return false;
                }
            }

            try {
                // The username is stored before the attempt, so later provider lookups by
                // "username" find it.
                authValues.put("username", username);
                // The login uses configuration.getRegion(), not the local region variable.
                LoginResult loginResult = startLogin.login(username, password, configuration.getRegion(), false);

                if (loginResult.isError()) {
                    logger.error("ERROR during login: {}", loginResult.getErrorMessage());
                    System.out.println(loginResult.getErrorMessage());
                    retryLogin = true;

                    // A region redirect keeps the entered username and password and tries again.
                    if (loginResult.getLoginState().isPresent() && loginResult.getLoginState().get().equals(Authentication.LoginState.REGION_REDIRECT)) {
                        System.out.println("\n" + loginResult.getErrorMessage());
                        continue;
                    } else {
                        // Any other error clears both credentials and the encrypted login token,
                        // so the next pass prompts for everything again.
                        password = null;
                        username = null;
                        configuration.setEncryptedLoginToken(null);
                        System.out.println("\nLogin failed.  Please try again.");
                        continue loginLoop;
                    }
                }

                logger.debug("LoginResult: {}", loginResult.getLoginState().get());
                loginResponse = loginResult.getLoginResponse().get();

                // A caller-supplied salt is URL-safe Base64 and is wrapped in a Salt message.
                // Without one, null is passed.
                if (authValues.get("salt") != null) {
                    configuration.setValuesFromLoginResponse(loginResponse, Authentication.Salt.newBuilder().setSalt(ByteString.copyFrom(Base64.getUrlDecoder().decode(authValues.get("salt")))).build());
                } else {
                    configuration.setValuesFromLoginResponse(loginResponse, null);
                }
                authValues.put("password", password);
            } catch (KeeperApiException kex) {
                System.out.println("\nERROR: " + kex.getMessage());
                logger.error(kex.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Reads one trimmed line, from the console if present and otherwise from the shared Scanner.
     * With no console and no more input, nextLine throws NoSuchElementException.
     */
    public static String readLine(String message) {
        if (System.console() != null) {
            return System.console().readLine(message).trim();
        }

        System.out.print(message);
        return inputReader.nextLine().trim();
    }

    /**
     * With a console the input is hidden and returned untrimmed. Otherwise the input is echoed and
     * trimmed.
     */
    public static char[] readPassword(String message) {
        if (System.console() != null) {
            return System.console().readPassword(message);
        }

        return readLine(message).toCharArray();
    }
    
    /**
     * Always reads from the Scanner, even when a console exists. It re-prompts on non-numeric or
     * out-of-range input and returns minValue for a blank line. For example, with range 1..3, "5"
     * prints the range message and asks again, and "" returns 1.
     */
    public static int readInteger(String message, int minValue, int maxValue) {
        String inStr = null;
        int selectedIndex = minValue;
        
        while(inStr == null) {
            System.out.format("%s (%d..%d): ", message, minValue, maxValue);
            inStr = inputReader.nextLine().trim();
            if(StringUtils.isBlank(inStr)) {
                return minValue;
            }
            try {
                selectedIndex = Integer.parseInt(inStr);
            }
            catch(Exception ex) {
                System.out.println("Illegal input.  Please enter a number from the list");
                inStr = null;
                continue;
            }
            if(selectedIndex >= minValue && selectedIndex <= maxValue)
                return selectedIndex;
            
            System.out.format("Illegal input (%d).  Please enter a number in the listed range.\n", selectedIndex);
            inStr = null;
        }
        
        return minValue;
    }

    /**
     * Lists the channels numbered from 1 and returns the chosen one. readInteger returns a value
     * in 1..size, so subtracting one gives the list index, and a blank answer selects the first
     * channel.
     */
    public static TwoFactorChannelData promptAndRead2faChannel(List<TwoFactorChannelData> channels) {
        System.out.println(TWO_FACTOR_CHANNEL_HEADER);
        int selectedIndex = -1;
        while (selectedIndex < 0) {
            int index = 1;
            for (TwoFactorChannelData channel : channels) {
                System.out.format("  %d %s\n", index++, channel.getChannel().getChannelType().toString());
            }
            selectedIndex = Configurator.readInteger(TWO_FACTOR_CHANNEL_PROMPT, 1, channels.size());
        }

        return channels.get(selectedIndex - 1);
    }

    /**
     * Same numbering as the two-factor chooser. Here the channel itself is printed rather than its
     * channel type.
     */
    public static DeviceApprovalChannel promptAndReadDeviceApprovalChannel(List<DeviceApprovalChannel> channels) {
        System.out.println(DEVICE_VERIFICATION_CHANNEL_HEADER);
        int selectedIndex = -1;
        while (selectedIndex < 0) {
            int index = 1;
            for (DeviceApprovalChannel channel : channels) {
                System.out.format("  %d %s\n", index++, channel.getChannel().toString());
            }
            selectedIndex = Configurator.readInteger(DEVICE_VERIFICATION_CHANNEL_PROMPT, 1, channels.size());
        }

        return channels.get(selectedIndex - 1);
    }

    /**
     * Asks for a region until the answer is blank or valid. A blank answer returns the current
     * region unchanged. A valid answer is returned in its validated form. The API host is updated
     * only when the region differs from the current one.
     */
    public static String askUserForRegion(Configuration configuration, APIHost apiHost) {
        String currentRegion = configuration.getRegion();
        String input = "";
        while (true) {
            if (System.console() == null) {
                System.out.print(String.format(KEEPER_REGION_PROMPT, currentRegion));
                input = inputReader.nextLine().trim();
            } else {
                // The console form passes the current region as the format argument of the prompt.
                input = System.console().readLine(KEEPER_REGION_PROMPT, currentRegion).trim();
            }
            if (input.length() == 0) {
                return currentRegion;
            }
            input = configuration.validateRegion(input);
            if (input.length() > 0) {
                if (!input.equals(currentRegion)) {
                    apiHost.setRegion(input);
                }
                return input;
            }
            System.out.println("Invalid input.  Region must be one of " + configuration.getValidRegionsAsString());
            continue;
        }
    }

    //
    // Sends the shared settings through SsoSetSetting, then stores the local property files.
    //
    public void saveSettings() {

        // Nothing is saved until an instance id exists. Shared properties are written locally only
        // if the remote save succeeds, while instance properties are written either way.
        if (configuration.getSsoInstanceId() > 0) {
            if (ssoSetSetting.save(SsoSetSetting.SSOSetting.SHARED, true, true)) {
                configuration.saveSharedProperties();
            }
            configuration.saveInstanceProperties();
        }
    }

    /**
     * Case-insensitive and trimmed. It is not the negation of isFalse: "maybe" is neither true nor
     * false. A null value throws NullPointerException.
     */
    public static boolean isTrue(String value) {
        value = value.toLowerCase().trim();
        return ("true".equals(value) || "t".equals(value) || "y".equals(value) || "yes".equals(value) || "1".equals(value) || "on".equals(value));
    }

    /**
     * Recognizes false, f, no, n, 0 and off. Callers use a blank or false answer to mean skip.
     */
    public static boolean isFalse(String value) {
        value = value.toLowerCase().trim();
        return ("false".equals(value) || "f".equals(value) || "no".equals(value) || "n".equals(value) || "0".equals(value) || "off".equals(value));
    }

    /**
     * Joins the property names with commas, in the order of the stringPropertyNames set. For
     * example, names slot and password give "slot,password" or "password,slot".
     */
    public static String getPropNames(Properties props) {
        StringBuffer buff = new StringBuffer();
        for(String key : props.stringPropertyNames()) {
            buff.append(key);
            buff.append(",");
        }
        return buff.substring(0, buff.length() - 1);
    }
}
