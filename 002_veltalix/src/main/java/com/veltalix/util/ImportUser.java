/*
 * Imports a single sign-on user and registers them with a remote API; separately, `handle` only
 * marks incoming requests handled and logs their parameters. `importUser` turns a display name
 * into the first and last name attributes that `getUser` reads. `getUser` loads or creates the
 * stored user record and makes sure it holds password data encrypted with the SSO key.
 * `importUser` then decrypts that password again and derives the auth verifier, encryption params,
 * key pair and security answer hash from it. Finally it sends a "register" command through
 * `apiEncryptedService`, so `getUser` must succeed before any registration is attempted.
 */
package com.veltalix.util;

import com.google.inject.Inject;
import com.veltalix.encryption.AuthVerifier;
import com.veltalix.encryption.BCEncryptionUtil;
import com.veltalix.encryption.BCPasswordBasedEncrypter;
import com.veltalix.encryption.BCStrongEncrypter;
import com.veltalix.encryption.EncryptionParams;
import com.veltalix.encryption.EncryptionUtil;
import com.veltalix.encryption.PasswordBasedKeyDerivationFunction;
import com.veltalix.sso.api.APIEncryptedService;
import com.veltalix.sso.api.SsoSetUserData;
import com.veltalix.sso.database.UserDAO;
import com.veltalix.sso.database.UserDTO;
import com.veltalix.webservers.config.Configuration;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.StringUtil;
import org.json.JSONObject;

/**
 * Handler that logs requests from the IdP and imports users by registering them with the Keeper API.
 */
public class ImportUser extends AbstractHandler {

  private static final Logger logger = LogManager.getLogger(ImportUser.class);

  public static final String 
    AUTH_VERIFIER = "auth_verifier",
    CLIENT_KEY = "client_key",
    CLIENT_VERSION = "client_version",
    COMMAND = "command",
    EMAIL = "email",
    ENCRYPTED_PRIVATE_KEY = "encrypted_private_key",
    ENCRYPTION_PARAMS = "encryption_params",
    FROM_SP = "from_sp",
    LOCALE = "locale",
    NEW_PASSWORD = "new_password",
    PASSWORD = "password",
    PUBLIC_KEY = "public_key",
    REFERRAL_TOKEN = "referral_token",
    SAMLSessionIndex = "SAML.SessionIndex",
    SECURITY_ANSWER_HASH = "security_answer_hash",
    SECURITY_ANSWER_ITERATIONS = "security_answer_iterations",
    SECURITY_ANSWER_SALT = "security_answer_salt",
    SECURITY_QUESTION = "security_question",
    SESSION_TOKEN = "session_token",
    USERNAME = "username",
    VERIFICATION_CODE = "verification_code",
    VERSION = "version";
  
  /**
   * Storage for user records; `getUser` reads from it, while saves go through `saveUserData`.
   */
  private final UserDAO userDAO;
  /**
   * Built once from the SSO key; it encrypts and decrypts the password JSON kept in each record's
   * data field.
   */
  private final BCStrongEncrypter ssoKeyEncrypter;
  private final Configuration configuration;
  private final SsoSetUserData saveUserData;
  private final APIEncryptedService apiEncryptedService;
  
  @Inject
  public ImportUser(
    UserDAO userDAO,
    Configuration configuration,
    SsoSetUserData saveUserData,
    APIEncryptedService apiEncryptedService
  ) {
    this.userDAO = userDAO;
    this.configuration = configuration;
    // Fails at construction, so an instance always holds a usable `ssoKeyEncrypter`.
    if (!configuration.getSSOKey().isPresent()) {
      throw new IllegalStateException("no sso key is present to initialize the login handler");
    }
    this.ssoKeyEncrypter = new BCStrongEncrypter(configuration.getSSOKey().get());
    this.saveUserData = saveUserData;
    this.apiEncryptedService = apiEncryptedService;
  }

  /**
   * Receives a request redirected to this handler from the IdP and logs its parameters.
   */
  @Override
  public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) 
    throws IOException, ServletException {

    // Marks the request as handled so Jetty stops passing it on; nothing is written to the
    // response.
    baseRequest.setHandled(true);

    if (logger.isDebugEnabled()) {
      logger.debug("Response from IDP: parameters = {}", SamlResponseUtil.listEnumeration(request.getParameterNames(), 
        request::getParameter));
    }  
  }

  /**
   * Reverses the encoding used in `getUser`: URL-safe Base64 (the decoder accepts the missing
   * padding), then SSO-key decryption, then JSON parsing. Returns null when the data field is
   * blank or any of those steps throws, so callers treat null as "no readable password".
   */
  private JSONObject decryptUserPasswordData(
    UserDTO userDTO
  ) {
    if (!StringUtil.isBlank(userDTO.getData())) {
      try {
        return new JSONObject(ssoKeyEncrypter.decryptToString(
          Base64.getUrlDecoder().decode(userDTO.getData())));
      } catch (Exception e) {
        logger.error("error decrypting user password: ", e);
      }
    }
    return null;
  }

  /**
   * Returns the saved record, or null when a save reports anything but "success". An existing
   * readable record is returned unchanged unless `newPassword` is set. A missing or unreadable
   * password is regenerated and saved. An unknown user gets a brand-new record.
   */
  private UserDTO getUser(
    String username,
    boolean newPassword,
    Map<String,String> samlAttributes
  ) {

    UserDTO userDTO;
    Optional<UserDTO> user = userDAO.get(username);
    logger.debug("getUser: User {} is present? {}", username, user.isPresent());
    if (user.isPresent()) {

      userDTO = user.get();

      JSONObject decryptedPasswordJson = decryptUserPasswordData(userDTO);
      
      if (decryptedPasswordJson == null || newPassword) {

        // Only replaces the password when none could be read, so a `newPassword` request on a
        // readable record keeps the old password and just copies it.
        if (decryptedPasswordJson == null) {
          decryptedPasswordJson = new JSONObject();
          decryptedPasswordJson = makeNewPassword("password", decryptedPasswordJson);
        }

        // if this is a sso record without "data" on the cloud yet add 
        // new_password regardless for first time users.
        decryptedPasswordJson.put("new_password", decryptedPasswordJson.get("password"));

        // Rebuilds the record from the username, the existing revision and the re-encrypted
        // password JSON.
        userDTO = new UserDTO(
          username,
          userDTO.getRevision(),
          Base64.getUrlEncoder().withoutPadding().encodeToString( 
            ssoKeyEncrypter.encryptString(decryptedPasswordJson.toString()))
        );

        JSONObject saveResult = saveUserData.save(userDTO);

        if (!"success".equals(saveResult.optString("result"))) {
          return null;
        }
            
      }

    } else {

      // Only new users need the tree key; `Optional.get()` throws `NoSuchElementException` if it
      // is not configured.
      BCStrongEncrypter treeKeyEncrypter = new BCStrongEncrypter(configuration.getTreeKey().get());

      JSONObject passwordInfo = makeNewPassword("password", new JSONObject());

      if (newPassword) {
        passwordInfo.put("new_password", passwordInfo.get("password"));
      }
      String passwordData = Base64.getUrlEncoder().withoutPadding().encodeToString( 
        ssoKeyEncrypter.encryptString(passwordInfo.toString()));

      // Keys come from configuration, matching the keys `importUser` used to fill the map.
      String firstName = samlAttributes.get(configuration.getSharedProperty("map_first_name"));
      String lastName = samlAttributes.get(configuration.getSharedProperty("map_last_name"));

      // For example, first "Ada" and last null give "Ada " trimmed to "Ada"; both null give "".
      JSONObject displayName = new JSONObject().put("displayname", (
        ((firstName == null ? "" : firstName + " ") + (lastName == null ? "" : lastName)).trim()
      ));
      String userData = Base64.getUrlEncoder().withoutPadding().encodeToString(
        treeKeyEncrypter.encryptString(displayName.toString()));

      userDTO = new UserDTO(
        username,
        passwordData,
        userData
      );

      JSONObject result = saveUserData.save(userDTO);
      if ("success".equals(result.optString("result"))) {
        return userDTO;
      } else {
        return null;
      }
    }

    // Reached only for an existing user, whether unchanged or successfully re-saved.
    return userDTO;
  }

  /**
   * `JSONObject.put` returns the same object, so the caller's object gets a fresh URL-safe key
   * under `field` and is also returned.
   */
  private JSONObject makeNewPassword(String field, JSONObject dataObject) {
    return dataObject.put(field, 
      Base64.getUrlEncoder().withoutPadding().encodeToString(BCEncryptionUtil.generateKey()));
  }

  /**
   * Prepare the user record and register the user with the Keeper API.
   */
  public boolean importUser(
    String email,
    boolean createNewPassword,
    String displayName,
    String sessionToken
  ) {

    
    // Builds the same attribute map a SAML login would supply, with an empty session index.
    Map<String,String> samlAttributes = new HashMap<>();
    // Splits at the first whitespace only: "Ada Lovelace King" gives "Ada" and "Lovelace King";
    // "Ada" leaves the last name null.
    String[] nameParts = displayName.split("\\s", 2);

    samlAttributes.put(configuration.getSharedProperty("map_first_name"), nameParts[0]);
    samlAttributes.put(configuration.getSharedProperty("map_last_name"), nameParts.length > 1 ? nameParts[1] : null);
    samlAttributes.put(SAMLSessionIndex, "");
   
    UserDTO userDTO = getUser(email, createNewPassword, samlAttributes);
    if (userDTO == null) {
      logger.error("Importer: unable to store initial user record user {} : {}", email, displayName);
      return false;
    }

    JSONObject decryptedPasswordJson = decryptUserPasswordData(userDTO);

    if (decryptedPasswordJson == null) {
      logger.error("Importer: unable to decrypt password for {}", email);
      return false;
    }
    
    boolean isSingleSignOn = false;

    // Fixed values sent with the registration; the locale is the JVM default, such as "en_US".
    int registerApiVersion = 2;
    int iterations = 100000;
    String locale = Locale.getDefault().toString();
   
    PasswordBasedKeyDerivationFunction pbkdf2 = new PasswordBasedKeyDerivationFunction();

    JSONObject masterPasswordObj = decryptUserPasswordData(userDTO);
    // `getString` throws a `JSONException` if the decrypted JSON lacks "password".
    String masterPassword = masterPasswordObj.getString("password"); 

    char[] masterPasswordAsChars = masterPassword.toCharArray();
    String securityQuestion = "Who are you";
    // Lowercased first name with whitespace removed, e.g. "Ada" becomes "ada".
    String securityAnswer = nameParts[0].replaceAll("\\s+","").toLowerCase();
    // Throws `NoSuchElementException` if the record has no verification code.
    String verificationCode = userDTO.getVerificationCode().get();
    // One salt is shared by the auth verifier, the encryption params and the security answer hash.
    byte[] salt = BCEncryptionUtil.generateSalt();
    byte[] clientKey = configuration.getSSOKey().get();
    EncryptionUtil.KeyBytesPair keyPair = EncryptionUtil.generateRsaKeyPair();
    AuthVerifier authVerifierBuilder = new AuthVerifier(iterations, salt, 
        AuthVerifier.encodePassword(iterations, salt, masterPasswordAsChars));
    String authVerifier = authVerifierBuilder.getEncodedAsBase64();
    BCPasswordBasedEncrypter pbe = new BCPasswordBasedEncrypter(masterPasswordAsChars, salt, iterations);
    // The params carry a data key encrypted with the password-based encrypter; decrypting it with
    // `pbe` recovers the key that then protects the client key and the RSA private key.
    EncryptionParams encryptionParams = BCEncryptionUtil.generateParams(masterPasswordAsChars, salt, pbe,  iterations);
    byte[] dataKey = pbe.decryptData(encryptionParams.getEncryptedDataKey());
    BCStrongEncrypter dataKeyEncrypter = new BCStrongEncrypter(dataKey);
    byte[] clientKeyEncrypted = dataKeyEncrypter.encrypt(clientKey);

    JSONObject acceptRequest = new JSONObject()
      .put(EMAIL, email)
      .put(SECURITY_QUESTION, securityQuestion)
      .put(AUTH_VERIFIER, authVerifier)
      .put(ENCRYPTION_PARAMS, encryptionParams.getEncodedAsBase64())
      .put(PUBLIC_KEY, Base64.getUrlEncoder().withoutPadding().encodeToString(keyPair.publicKey))
      .put(ENCRYPTED_PRIVATE_KEY, 
            Base64.getUrlEncoder().withoutPadding().encodeToString(dataKeyEncrypter.encrypt(keyPair.privateKey)))
      .put(SECURITY_ANSWER_SALT, 
            Base64.getUrlEncoder().withoutPadding().encodeToString(salt))
      .put(SECURITY_ANSWER_ITERATIONS, iterations)
      .put(SECURITY_ANSWER_HASH, 
            Base64.getUrlEncoder().withoutPadding().encodeToString(
                pbkdf2.generateKey(securityAnswer.toCharArray(), salt, iterations, 256)
              )
          )
      .put(VERIFICATION_CODE, verificationCode)
      .put(FROM_SP, isSingleSignOn)
      .put(CLIENT_KEY, Base64.getUrlEncoder().withoutPadding().encodeToString(clientKeyEncrypted))
      .put(LOCALE, locale)
      .put(SESSION_TOKEN, sessionToken)
      .put(USERNAME, email)
      .put(VERSION, registerApiVersion)
      .put(CLIENT_VERSION, "o14.0.0")
      .put(COMMAND, "register")
      ;
    
    JSONObject acceptResponse = apiEncryptedService.send(acceptRequest);

    // A missing "result" gives "" from `optString`, which falls to the default branch and logs the
    // whole response.
    switch (acceptResponse.optString("result")) {
      case "success":
        return true;
      case "fail":
        logger.error("Import error: {} for {}", acceptResponse.optString("result_code"), email);
        logger.error("Import error: error code: {}", acceptResponse.optString("error_code"));
        return false;
      default:
        logger.error("Import error: invalid result: " + acceptResponse.toString());
        return false;
    }
  }
}
