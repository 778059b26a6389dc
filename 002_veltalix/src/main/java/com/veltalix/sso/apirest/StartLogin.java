/*
 * Runs an administrator's login against the authentication API and also listens for push events
 * that approve a device or a two-factor step. `login` loops: each pass builds a start_login
 * request from the current configuration, sends it through `call`, and dispatches on the returned
 * login state. Some server errors clear stored tokens or keys so the next pass can retry.
 * Device-approval and two-factor steps end in another pass, and the auth-hash step can feed its
 * new state straight back into the switch. The login thread blocks on `DEVICE_VERIFICATION_LOCK`
 * until `onMessage` receives a `device_approved` push and wakes it.
 */
package com.veltalix.sso.apirest;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.protobuf.ByteString;
import com.veltalix.encryption.EncryptionUtil;
import com.veltalix.proto.Authentication;
import com.veltalix.sso.SsoConnect;
import com.veltalix.sso.api.APIHost;
import com.veltalix.sso.apirest.datatype.DeviceApprovalChannel;
import com.veltalix.sso.apirest.datatype.KeeperApiException;
import com.veltalix.sso.apirest.datatype.LoginResult;
import com.veltalix.sso.apirest.datatype.TwoFactorChannelData;
import com.veltalix.typesafety.BuildProperties;
import com.veltalix.util.DeviceManager;
import com.veltalix.util.message.BaseKeeperMessageListener;
import com.veltalix.util.message.KeeperMessage;
import com.veltalix.util.message.MessageCenter;
import com.veltalix.util.message.StandardKeeperMessage;
import com.veltalix.webservers.config.Configuration;
import com.veltalix.webservers.config.Configurator;

import java.net.HttpURLConnection;
import java.security.KeyPair;
import java.security.interfaces.ECPublicKey;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONObject;

@Singleton
public class StartLogin extends BaseKeeperMessageListener {

    private static final Logger logger = LogManager.getLogger(StartLogin.class);
    private static final String MYNAME = "start_login";
    private static final String KEEPER_LISTENER_NAME = "start_login";

    /**
     * Error-message prefixes; `login` matches several of them with startsWith against the
     * exception message, together with the HTTP status code, to choose a recovery step.
     */
    public static final String INCORRECT_2FA_CODE_ERROR = "two_factor_code_invalid: The Two-Factor code";
    public static final String INVALID_EMAIL_ERROR = "invalid_email";
    public static final String INVALID_DEVICE_REGION_ERROR = "device_not_registered";
    public static final String LOGIN_TOKEN_EXPIRED_ERROR = "login_token_expired";
    public static final String LOGIN_TOKEN_INVALID_ERROR = "bad_request: login token";
    public static final String REUSED_PUBLIC_KEY_ERROR = "exists: another device is using the public key";
    public static final String WRONG_PUBLIC_KEY_ERROR = "exists: different public key";
    public static final String WRONG_PUBLIC_KEY_ERROR_2 = "key: key";

    /**
     * Converted with `TimeUnit.SECONDS.toMillis` when waiting, so 20 seconds becomes a 20000 ms
     * wait on the device verification monitor.
     */
    public static final long SECONDS_TO_WAIT_FOR_DEVICE_VERIFICATION = 20;

    public static final long SECONDS_TO_WAIT_FOR_2FA = 120L;

    /**
     * Injected collaborators; most login state is read from and written to `configuration` rather
     * than kept in this object.
     */
    private final AccountSummary accountSummary;
    private final APIClient apiClient;
    private final AuthHashLogin authHashLogin;
    private final BuildProperties buildProperties;
    private final Configuration configuration;
    private final DeviceVerificationUtil deviceVerificationUtil;
    private final DeviceManager deviceManager;
    private final APIHost apiHost;
    private final MessageCenter messageCenter;

    /**
     * These locks are used as plain object monitors (`synchronized`, `wait`, `notifyAll`), not
     * through `lock()`/`unlock()`. They are static, so every instance shares the same monitor.
     */
    public static final Lock DEVICE_VERIFICATION_LOCK = new ReentrantLock();
    public static final Lock TWO_FA_LOCK = new ReentrantLock();

    @Inject
    public StartLogin(AccountSummary accountSummary,
            APIClient apiClient,
            APIHost apiHost,
            AuthHashLogin authHashLogin,
            BuildProperties buildProperties,
            Configuration configuration,
            DeviceVerificationUtil deviceVerificationUtil,
            DeviceManager deviceManager,
            MessageCenter messageCenter) {

        // Registers the listener name and the first event it handles; the constructor adds the
        // other two events, and `onMessage` handles exactly these three.
        super(KEEPER_LISTENER_NAME, "received_totp");

        this.accountSummary = accountSummary;
        this.apiClient = apiClient;
        this.apiHost = apiHost;
        this.authHashLogin = authHashLogin;
        this.buildProperties = buildProperties;
        this.configuration = configuration;
        this.deviceVerificationUtil = deviceVerificationUtil;
        this.deviceManager = deviceManager;
        this.messageCenter = messageCenter;

        // Setup listeners
        addEventToListenFor("device_approved");
        addEventToListenFor("device_verified");

        // From here on the message center delivers matching push events to `onMessage` on this
        // instance.
        messageCenter.addMessageListener(this);
    }

    /**
     * Sends one start_login request only when a device encryption key is configured; otherwise it
     * returns an error result without contacting the server.
     */
    public LoginResult call(Authentication.StartLoginRequest startLoginRequest) {
        Optional<KeyPair> encryptionKey = this.configuration.getEncryptionKey();
        if (encryptionKey.isPresent()) {
            try {
                // The response bytes are parsed into a `LoginResponse` by the supplied protobuf
                // parser.
                Authentication.LoginResponse loginResponse = this.apiClient.callKeeperApi(
                        "authentication/start_login",
                        startLoginRequest.toByteString(),
                        Authentication.LoginResponse::parseFrom,
                        new byte[0]);

                return LoginResult.from(loginResponse);
            } catch (KeeperApiException kex) {
                String message = "Error calling Keeper " + MYNAME + ": " + kex.getMessage() + ".  Unable to login.";
                logger.error(message);
                // The error result keeps the exception, so `login` can read its HTTP status and
                // message to decide whether to retry.
                return LoginResult.fromError(null, kex.getErrorJson(), kex);
            }
        } else {
            String msg = "Unable to login to Keeper due to a missing encryption key.  Please check the application log for errors.\n  Please check your connection to veltalix.com";
            SsoConnect.importantMessage(msg);
            return new LoginResult(msg);
        }

    }

    /**
     * Repeats start_login until a terminal outcome is reached and returns it. Recoverable errors
     * clear stale configuration values and `continue`. Console users are prompted inline for
     * channels and codes, while GUI callers (`fromGUI`) get the channels back in the result and
     * handle prompting themselves.
     */
    public LoginResult login(String username,
            String password,
            String region,
            boolean fromGUI) throws KeeperApiException {

        Authentication.LoginResponse loginResponse = null;
        LoginResult result = null;

        Authentication.StartLoginRequest.Builder request = null;
        boolean keepGoing = true;
        boolean skipStartLoginCall = false;
        // Read before the first pass overwrites the configured username, so the first comparison
        // is against the previously stored user.
        String lastUsername = this.configuration.getUsername();

        // Encryption params are cleared up front; `checkLoginSuccess` sets them again only when it
        // has to fetch the account private key.
        this.configuration.setEncryptionParams(null);

        // Each pass either returns a result or continues; after a `continue`, the request is
        // rebuilt from whatever configuration values remain.
        while (keepGoing) {

            // Set only after an auth-hash call returned a state other than `LOGGED_IN`, so that
            // state is dispatched without another start_login call.
            if (!skipStartLoginCall) {

                // Written on every pass so values re-entered after an invalid-email error are used
                // by the next request.
                this.configuration.setUsername(username);
                this.configuration.setPassword(password);
                this.apiHost.setRegion(region);

                // Reconnect websocket2 if not active or if the username has changed
                if (username != null &&
                        (!SsoConnect.ssoConnectService.isWebSocket2Running() || !username.equals(lastUsername))) {
                    // Reconnects only for a non-null username, and only when the socket is down or
                    // the user differs from the previous pass.
                    SsoConnect.ssoConnectService.connectSessionWebSocket2();
                }

                lastUsername = username;

                // A fresh builder is created each pass, so tokens cleared after an error are
                // simply not set on the retry.
                request = Authentication.StartLoginRequest.newBuilder()
                        .setClientVersion(this.buildProperties.getClientVersion())
                        .setLoginType(Authentication.LoginType.NORMAL)
                        .setLoginMethod(Authentication.LoginMethod.EXISTING_ACCOUNT)
                        .setMessageSessionUid(ByteString.copyFrom(this.configuration.getMessageSessionUid()))
                        .setUsername(username);

                // Supply the clone code, if we have one
                if (this.configuration.getCloneCode() != null) {
                    request.setCloneCode(ByteString.copyFrom(this.configuration.getCloneCode()));
                }

                // Initialize the platform device token (i.e. get a new one from Keeper if new
                // region or get existing one from local storage)
                if (this.configuration.getPlatformDeviceToken(this.apiClient, this.apiHost).isPresent()) {
                    request.setEncryptedDeviceToken(ByteString.copyFrom(
                            this.configuration.getPlatformDeviceToken(this.apiClient, this.apiHost).get()));
                }

                // Add the login token, if we have one
                Optional<byte[]> encryptedLoginToken = this.configuration.getEncryptedLoginToken();
                if (encryptedLoginToken.isPresent()) {
                    request.setEncryptedLoginToken(ByteString.copyFrom(encryptedLoginToken.get()));
                }
                // If no device token was set, the builder returns an empty ByteString and an empty
                // hex string is logged.
                logger.debug("platform device token = {}",
                        Hex.toHexString(request.getEncryptedDeviceToken().toByteArray()));
                if (this.configuration.getEncryptionKey().isPresent()) {
                    logger.debug("device public key = {}", Hex.toHexString(EncryptionUtil
                            .getEcPublicKeyBytes((ECPublicKey) this.configuration.getEncryptionKey().get().getPublic())));
                }

                // Now call Keeper/API to start the login process
                result = this.call(request.build());

                // Error handling applies both to explicit errors and to results that lack a parsed
                // response.
                if (result.isError() || !result.getLoginResponse().isPresent()) {
                    // Not a generic exception -- we're going to special case a few errors
                    KeeperApiException kex = result.getException();
                    if (kex != null) {

                        // For example, a 400 whose message starts with "bad_request: login token"
                        // drops only the login token and retries with the device token and key
                        // kept.
                        if (kex.getHttpResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST
                                && kex.getMessage().startsWith(LOGIN_TOKEN_INVALID_ERROR)) {
                            logger.debug("Invalid login token.  Trying again.");
                            this.configuration.setEncryptedLoginToken(null);
                            continue;
                        }

                        // A 403 about a mismatched public key clears the device token, encryption
                        // key and login token, so the next pass starts with fresh device
                        // credentials.
                        if (kex.getHttpResponseCode() == HttpURLConnection.HTTP_FORBIDDEN
                                && kex.getMessage().startsWith(WRONG_PUBLIC_KEY_ERROR)) {
                            System.out.println("\nInvalid public key.  Resetting and trying again");
                            this.configuration.setPlatformDeviceToken(null);
                            this.configuration.setEncryptionKey(null);
                            this.configuration.setEncryptedLoginToken(null);
                            continue;
                        }

                        if (kex.getHttpResponseCode() == HttpURLConnection.HTTP_FORBIDDEN
                                && kex.getMessage().startsWith(REUSED_PUBLIC_KEY_ERROR)) {
                            System.out.println("\nDuplicate public key.  Resetting and trying again");
                            this.configuration.setPlatformDeviceToken(null);
                            this.configuration.setEncryptionKey(null);
                            this.configuration.setEncryptedLoginToken(null);
                            continue;
                        }

                        // An invalid email on the console clears the device token and re-prompts
                        // for region, username and password before retrying.
                        if (kex.getHttpResponseCode() == HttpURLConnection.HTTP_FORBIDDEN
                                && kex.getMessage().startsWith(INVALID_EMAIL_ERROR)) {
                            System.out.println("\nInvalid email.  Please try again");
                            // Special case this to be fatal when coming from GUI since
                            // retry is handled differently
                            if (fromGUI) {
                                return LoginResult.fromError(result.getLoginResponse().orElse(null),
                                        kex.getMessage());
                            }

                            this.configuration.setPlatformDeviceToken(null);
                            region = Configurator.askUserForRegion(this.configuration, this.apiHost);
                            username = Configurator.readLine("Keeper admin username: ");
                            password = new String(Configurator.readPassword("Keeper admin password: "));
                            continue;
                        }

                        // An unregistered device clears both the device token and the login token,
                        // so the next pass requests a token again.
                        if (kex.getHttpResponseCode() == HttpURLConnection.HTTP_NOT_ACCEPTABLE
                                && kex.getMessage().startsWith(INVALID_DEVICE_REGION_ERROR)) {
                            System.out.println("\nRemoving local device token.  Please try again");
                            this.configuration.setPlatformDeviceToken(null);
                            this.configuration.setEncryptedLoginToken(null);
                            continue;
                        }

                        // An expired login token (406) is dropped alone and start_login is
                        // retried.
                        if (kex.getHttpResponseCode() == HttpURLConnection.HTTP_NOT_ACCEPTABLE
                                && kex.getMessage().startsWith(LOGIN_TOKEN_EXPIRED_ERROR)) {
                            System.out.println("\nRemoving expired login token.  Please try again");
                            this.configuration.setEncryptedLoginToken(null);
                            continue;
                        }

                    }
                    // Reached for errors with no exception or with a status/message pair not
                    // matched above; the result is returned unchanged.
                    String message = "Unable to login: " + result.getErrorMessage();
                    SsoConnect.importantMessage(message);

                    return result;
                }
            }

            // Reset so that any later pass goes back through start_login.
            skipStartLoginCall = false;
            // A response is present at this point, so the state is read with `get()` directly.
            logger.debug("StartLogin state = {}", result.getLoginState().get());
            loginResponse = result.getLoginResponse().get();

            logger.debug(loginResponse.toString());

            if (!loginResponse.getMessage().isEmpty()) {
                logger.error("Login message: {}", loginResponse.getMessage());
            }

            // Copies values from the response into configuration before dispatch; the salt is not
            // known yet, so null is passed.
            this.configuration.setValuesFromLoginResponse(loginResponse, null);

            switch (result.getLoginState().get()) {

                // These states end the login with an error that names the state.
                case ACCOUNT_LOCKED:
                case INVALID_LOGINSTATE:
                case LOGGED_OUT:
                case AFTER_CLOUD_SSO_LOGIN:
                case LOGIN_TOKEN_EXPIRED:
                case DEVICE_ACCOUNT_LOCKED:
                case DEVICE_LOCKED: {
                    // UNEXPECTED LOGIN STATES (should never happen)

                    // Fatal error
                    return LoginResult.fromError(loginResponse,
                            "Unable to login, login state = " + result.getLoginState().get());
                }

                case REQUIRES_ACCOUNT_CREATION: {
                    // FATAL ERROR
                    return LoginResult.fromError(loginResponse, "Account does not exist: " + username);
                }

                case UPGRADE: {
                    // FATAL ERROR
                    return LoginResult.fromError(loginResponse, "Unable to login.  Please upgrade your client.");
                }

                case REQUIRES_USERNAME: {
                    // Shouldn't have happened
                    // FATAL ERROR
                    return LoginResult.fromError(loginResponse, "Username not supplied.");
                }

                case LICENSE_EXPIRED: {
                    // FATAL ERROR
                    return LoginResult.fromError(loginResponse, "Your Keeper license has expired.");
                }

                // Home-region redirect: the text after the last dot becomes the new region. For
                // example, "a.b.eu" gives pos 3 and region "eu". With no dot, pos is -1 and the
                // whole string is used.
                case REGION_REDIRECT: {
                    // user's account exists but in a different region
                    String newHost = loginResponse.getStateSpecificValue();
                    int pos = newHost.lastIndexOf('.');

                    // The login token is dropped so that a later login in the new region does not
                    // send it.
                    this.configuration.setEncryptedLoginToken(null);
                    this.apiHost.setRegion(newHost.substring(pos + 1));

                    // The region returned to the caller is read from configuration, not taken from
                    // the substring.
                    region = this.configuration.getRegion();

                    String redirectMessage = "This username (" + username
                            + ") is registered in another region (" + newHost + ").  Redirecting to the home region.";

                    JSONObject response = new JSONObject()
                            .put("result", "fail")
                            .put("message", redirectMessage)
                            .put("region", region);

                    return LoginResult.fromError(loginResponse, response);
                }

                case REDIRECT_CLOUD_SSO: {

                    String msg = "Logging into SSO Connect using a Cloud SSO Connect account?? This is very odd.  Please check your username.";
                    logger.error(msg);
                    return LoginResult.fromError(loginResponse, msg);

                }

                case REDIRECT_ONSITE_SSO: {

                    String redirectMsg = "It is not recommended to login to SSO Connect via another SSO Connect. Please check your admin username";
                    logger.error(redirectMsg);
                    return LoginResult.fromError(loginResponse, redirectMsg);
                }

                // Both states go through the same device approval flow, and both require a login
                // token in the response.
                case DEVICE_APPROVAL_REQUIRED:
                case REQUIRES_DEVICE_ENCRYPTED_DATA_KEY: {

                    if (!loginResponse.getEncryptedLoginToken().isEmpty()) {

                        try {
                            // The approval request uses the login token held in configuration, not
                            // the one in this response.
                            List<DeviceApprovalChannel> channels = this.deviceVerificationUtil
                                    .initializeDeviceApprovalRequest(username,
                                            this.configuration.getEncryptedLoginToken().orElse(null),
                                            false);

                            this.configuration.setDeviceApprovalChannels(channels);

                            // GUI callers get the channels back here, and `onMessage` later
                            // reports approval through the message centers.
                            if (fromGUI) {
                                return LoginResult.fromDeviceApprovalRequest(loginResponse, channels);
                            }

                            DeviceApprovalChannel channel = Configurator
                                    .promptAndReadDeviceApprovalChannel(channels);

                            channel = this.deviceVerificationUtil.sendDeviceApprovalRequest(channel);

                            String code = Configurator.readLine("Please enter your device verification code: ");

                            this.deviceVerificationUtil.verifyDeviceApprovalCode(code, channel, loginResponse);

                            // Wait a certain amount of time for a ping (i.e. device approval response)
                            synchronized (DEVICE_VERIFICATION_LOCK) {
                                try {

                                    System.out.println("Waiting " + SECONDS_TO_WAIT_FOR_DEVICE_VERIFICATION
                                            + " seconds for device verification response from Keeper...");

                                    // Returns either on `notifyAll` from a `device_approved` push
                                    // or after 20000 ms. In both cases control reaches the
                                    // `break`, and the next pass calls start_login again.
                                    DEVICE_VERIFICATION_LOCK.wait(
                                            TimeUnit.SECONDS.toMillis(SECONDS_TO_WAIT_FOR_DEVICE_VERIFICATION));
                                } catch (InterruptedException inex) {
                                    String timeoutMsg = "Timeout waiting for device verification.  Please respond within "
                                            + SECONDS_TO_WAIT_FOR_DEVICE_VERIFICATION + " seconds.";
                                    logger.debug(timeoutMsg);
                                    System.out.println(timeoutMsg);
                                    System.out.println(
                                            "If you entered a valid device code, please try logging in again.");

                                    return LoginResult.fromError(loginResponse, timeoutMsg);
                                }
                            }
                        } catch (Exception vdEx) {
                            // Any failure in channel setup, prompting or code verification ends
                            // the login; nothing is retried.
                            logger.error("Error verifying device: {}", vdEx.getMessage(), vdEx);
                            return LoginResult.fromError(loginResponse, "Error in verify device: " + vdEx.getMessage());
                        }

                    } else {
                        // The login token wasn't part of the response
                        return LoginResult.fromError(loginResponse,
                                "Unexpected error: Login token missing from Keeper response.");
                    }
                    // Leaves the switch without returning, so the loop sends start_login again
                    // with the stored login token.
                    break;
                }

                case REQUIRES_2FA: {

                    // Verify the two factor code, then loop again to restart the login
                    try {
                        // Channels are stored in configuration so later requests, such as
                        // GUI-driven ones, can find them.
                        List<TwoFactorChannelData> channels = this.deviceVerificationUtil
                                .initialize2faRequest(loginResponse);

                        this.configuration.setTwoFaChannelData(channels);

                        if (!fromGUI) {
                            TwoFactorChannelData channel = Configurator.promptAndRead2faChannel(channels);

                            channel = this.deviceVerificationUtil.send2faRequest(channel);
                            String code = Configurator.readLine("Please enter your two factor code: ");

                            Authentication.TwoFactorValidateResponse tfaResponse = this.deviceVerificationUtil
                                    .verify2FA(
                                            code,
                                            channel,
                                            loginResponse);

                            // The stored login token is replaced only when the validation response
                            // carries a non-empty one; the next pass then restarts start_login
                            // with it.
                            if (!tfaResponse.getEncryptedLoginToken().isEmpty()) {
                                this.configuration
                                        .setEncryptedLoginToken(tfaResponse.getEncryptedLoginToken().toByteArray());
                            }
                        } else {
                            return LoginResult.from2faRequest(loginResponse, channels);
                        }
                    } catch (Exception tfaEx) {
                        logger.error("Error performing two factor authentication: {}", tfaEx.getMessage(), tfaEx);
                        return LoginResult.fromError(loginResponse, "Error in verify 2fa: " + tfaEx.getMessage());
                    }
                    // Loops back to start_login after console two-factor validation.
                    break;
                }

                case REQUIRES_AUTH_HASH: {

                    // `isEmpty` treats both null and "" as missing.
                    if (StringUtils.isEmpty(password)) {
                        // FATAL ERROR
                        String msg = "Password not supplied.";
                        logger.error(msg);
                        return LoginResult.fromError(loginResponse, msg);
                    }

                    try {

                        // The last argument is true only when the request was built with the
                        // ALTERNATE login type.
                        result = authHashLogin.call(loginResponse,
                                username,
                                password,
                                this.configuration.getSessionToken(),
                                request != null && request.getLoginType() == Authentication.LoginType.ALTERNATE);
                        if (result.isError()) {
                            return result;
                        }

                        // Both `result` and `loginResponse` now hold the auth-hash outcome, so a
                        // follow-up pass dispatches on the new state.
                        loginResponse = result.getLoginResponse().get();

                        // For example, if the auth hash is accepted but two-factor is still
                        // required, the next pass goes straight to `REQUIRES_2FA`.
                        if (!loginResponse.getLoginState().equals(Authentication.LoginState.LOGGED_IN)) {
                            skipStartLoginCall = true;
                            continue;
                        }

                        // A salt is not supplied here, so the data key is decrypted with a null
                        // salt.
                        return checkForLoginSuccess(loginResponse, password, null);

                    } catch (Exception exauth) {
                        // FATAL ERROR
                        password = "";
                        logger.error("Login failed: {}", exauth.getMessage(), exauth);
                        return LoginResult.fromError(loginResponse, "Login failed");
                    }
                }

                case LOGGED_IN: {
                    try {

                        // Exceptions while finalizing the login are wrapped in a
                        // `KeeperApiException` inside an error result instead of propagating.
                        return checkForLoginSuccess(loginResponse, password, null);

                    } catch (Exception exS) {
                        String msg = "Login unsuccessful for " + username;
                        logger.error(msg + ": {}", exS.getMessage(), exS);

                        return LoginResult.fromError(loginResponse, msg,
                                new KeeperApiException(msg, exS));
                    }
                }

                // Protobuf maps enum numbers this client does not know to `UNRECOGNIZED`.
                case UNRECOGNIZED: {
                    // FATAL ERROR
                    logger.error("Unrecognized response from start_login: {}", loginResponse);
                    return LoginResult.fromError(loginResponse, "Unrecognized response from start_login");
                }

                // Catches enum states that are not listed above.
                default: {
                    // FATAL ERROR unknown loginState
                    logger.error("Unrecognized state from start_login: {}", loginResponse.getLoginState());
                    return LoginResult.fromError(loginResponse,
                            "Unrecognized state from start_login: " + loginResponse.getLoginState());
                }
            }
        }

        // Just in case we fall out of the loop (we shouldn't)
        return LoginResult.fromError(loginResponse, "Fell out of loop in start_login: shouldn't have happened");
    }

    /**
     * Wraps `checkLoginSuccess`: it stores the response values with the given salt, prints the
     * outcome, and stamps the last-active time only on success.
     */
    protected LoginResult checkForLoginSuccess(
            Authentication.LoginResponse loginResponse,
            String password,
            Authentication.Salt salt) throws KeeperApiException {

        this.configuration.setValuesFromLoginResponse(loginResponse, salt);

        LoginResult successResult = checkLoginSuccess(loginResponse, password, salt);

        if (successResult.isError()) {

            logger.info("Login unsuccessful");
            System.out.println("Login failed; please try again.\n");

        } else {

            this.configuration.setLastActiveTime(System.currentTimeMillis());
            logger.info("Logged in.");
            System.out.println("Login successful\n");
        }

        return successResult;
    }

    /**
     * Succeeds only when the session token, data key and account UID are all non-empty. Otherwise
     * it returns an error result.
     */
    protected LoginResult checkLoginSuccess(
            Authentication.LoginResponse loginResponse,
            String password,
            Authentication.Salt salt) throws KeeperApiException {

        // The username is logged before validation, so it appears even for responses that fail the
        // checks below.
        logger.debug("Checking login success for username: {}", loginResponse.getPrimaryUsername());
        logger.debug("LoginResponse: {}", loginResponse.toString());

        if (!loginResponse.getEncryptedSessionToken().isEmpty() &&
                !loginResponse.getEncryptedDataKey().isEmpty() &&
                !loginResponse.getAccountUid().isEmpty()) {

            // The password and data key are stored only once the response has all three required
            // values.
            this.configuration.setPassword(password);
            this.configuration.decryptAndSetDataKey(loginResponse, salt);

            // If the server reports a different primary username, device entries are copied to it
            // for the current region and the configured username switches. For example, a stored
            // "old@x" with primary "new@x" copies the entries and then stores "new@x".
            if (!StringUtils.isBlank(loginResponse.getPrimaryUsername())) {
                String oldUsername = this.configuration.getUsername();
                String primaryUsername = loginResponse.getPrimaryUsername();

                if (!primaryUsername.equals(oldUsername)) {
                    this.deviceManager.copyEntriesToPrimaryUsername(oldUsername, primaryUsername,
                            this.configuration.getRegion());

                    this.configuration.setUsername(primaryUsername);
                }
            }

            // The account summary is fetched only when no private key is held yet and a data key
            // was set, so repeated checks after a successful login skip this call.
            if (this.configuration.getAccountPrivateKey() == null && this.configuration.getDataKey() != null) {

                com.veltalix.proto.AccountSummary.AccountSummaryElements accountSummary = this.accountSummary.call();
                byte[] encryptedPrivateKey = accountSummary.getKeysInfo().getEncryptedPrivateKey().toByteArray();

                // The encrypted private key from the summary is decrypted with the data key using
                // AES-CBC.
                byte[] privateKey = EncryptionUtil.aesCbcDecrypt(encryptedPrivateKey, this.configuration.getDataKey(),
                        true);

                this.configuration.setAccountPrivateKey(privateKey);
                this.configuration.setEncryptionParams(accountSummary.getKeysInfo().getEncryptionParams().toByteArray());
            }

            // Check user is admin by calling service provider get
            if (!validateUser(this.configuration.getUsername(), loginResponse)) {
                // Return JSON Object which has invalid or unauthorized user, so that redirect
                // header can handle
                return LoginResult.fromError(loginResponse, new JSONObject()
                        .put("result", "invalid")
                        .put("result_code", "unauthorized")
                        .put("message", "Cannot manage this SSO Connect"));
            }

            // Validated, now create the result
            return LoginResult.from(loginResponse);

        } else {
            // For example, a response with a session token but an empty account UID ends up here.
            return LoginResult.fromError(loginResponse, "Login response lacks the session token, data key or account UID");
        }
    }

    /**
     * Returns true when the user's service-provider list contains the configured provider id, or
     * contains any entry while the configured id is 0. A missing `sso_services` array returns
     * false before the tree key is touched.
     */
    private boolean validateUser(String username,
            Authentication.LoginResponse loginResponse) throws KeeperApiException {

        // Loads the service-provider data into configuration, which the following lines then read
        // back.
        this.configuration.getServiceProviders(username);
        JSONArray ssoInfo = this.configuration.getSsoServiceProviderData().optJSONArray("sso_services");

        if (ssoInfo == null) {
            return false;
        }

        // `getInt` throws a `JSONException` if `key_type_id` is absent, and that exception
        // propagates out of `login`'s success path.
        this.configuration.decryptAndSetTreeKey(this.configuration.getSsoServiceProviderData().optString("tree_key"),
                this.configuration.getSsoServiceProviderData().getInt("key_type_id"));

        // An id of 0 accepts any non-empty list: for example, id 0 with two entries returns true,
        // while id 0 with an empty array falls through the loop and returns false.
        if (this.configuration.getSsoServiceProviderId() == 0L && ssoInfo.length() > 0) {
            return true;
        }

        // Compares each entry's `sso_service_provider_id` with the configured id; `getLong` throws
        // if an entry lacks that field.
        for (int i = 0; i < ssoInfo.length(); i++) {

            if (ssoInfo.getJSONObject(i)
                    .getLong("sso_service_provider_id") == this.configuration.getSsoServiceProviderId()) {

                return true;
            }
        }

        return false;
    }

    @Override
    public void onMessage(KeeperMessage message) {

        // Counted before dispatch, so unknown or failing events are counted too.
        incrementTotalNumberOfMessagesReceived();

        try {
            switch (message.getEvent()) {
                case "received_totp":
                    logger.debug("Received TOTP message: {}" + message.getMessageObject().toString(2));

                    // A null default tells an absent token apart from an empty one; the passcode
                    // defaults to "".
                    String loginTokenSent = message.getMessageObject().optString("encryptedLoginToken", null);
                    String passCode = message.getMessageObject().optString("passcode");

                    if (loginTokenSent != null) {
                        // The token is Base64url-decoded. Invalid input throws
                        // `IllegalArgumentException`, which is logged by the outer catch, and no
                        // push status is set.
                        this.configuration.setEncryptedLoginToken(Base64.getUrlDecoder().decode(loginTokenSent));
                        // Approved only when both a token and a non-empty passcode arrive. A token
                        // with an empty passcode still replaces the stored token but marks the
                        // push as rejected.
                        if (StringUtils.isEmpty(passCode)) {
                            this.configuration.set2faPushStatus("rejected");
                            logger.debug("TOTP authentication failed");
                        } else {
                            this.configuration.set2faPushStatus("approved");
                            logger.debug("TOTP authentication succeeded");
                        }
                    } else {
                        this.configuration.set2faPushStatus("rejected");
                        logger.debug("TOTP authentication failed");
                    }

                    break;

                case "device_approved":

                    // A missing `approved` field reads as false and is treated as a rejection.
                    boolean approved = message.getMessageObject().optBoolean("approved");

                    if (!approved) {

                        KeeperMessage rejectedMessage = new StandardKeeperMessage()
                                .setEvent("internal_device_verification_code_rejected")
                                .setMessageObject(message.getMessageObject());

                        // A rejection only forwards an internal event and does not notify the
                        // monitor, so a console login keeps waiting until its timeout and then
                        // re-sends start_login.
                        this.messageCenters.stream().forEach(mc -> {
                            mc.processMessage(rejectedMessage);
                        });
                    } else {

                        // User entered correct device verification code: notify the StartLogin thread
                        synchronized (DEVICE_VERIFICATION_LOCK) {
                            // Wakes the thread blocked in `login`'s
                            // `DEVICE_VERIFICATION_LOCK.wait`; the monitor must be held to call
                            // `notifyAll`.
                            DEVICE_VERIFICATION_LOCK.notifyAll();
                        }

                        // Notify GUI (if connected)
                        KeeperMessage approvedMessage = new StandardKeeperMessage()
                                .setEvent("internal_device_approved")
                                .setMessageObject(message.getMessageObject());

                        // The same approval event is forwarded to every message center held by
                        // this listener.
                        this.messageCenters.stream().forEach(mc -> {
                            mc.processMessage(approvedMessage);
                        });
                    }

                    break;

                // Unlike `device_approved`, this event sets a configuration flag and does not wake
                // the waiting login thread.
                case "device_verified": {

                    // Mark the device as approved
                    this.configuration.setDeviceApproved(true);

                    // Notify GUI
                    KeeperMessage verifiedMessage = new StandardKeeperMessage()
                            .setEvent("internal_device_verified")
                            .setMessageObject(message.getMessageObject());

                    this.messageCenters.stream().forEach(mc -> {
                        mc.processMessage(verifiedMessage);
                    });

                    break;
                }

                default:
                    // This exception is caught just below and only logged.
                    throw new IllegalStateException(
                            "Unknown event received: " + message.getEvent());
            }
        } catch (Exception ex) {

            logger.error("{}: Unable to process push message: {}",
                    MYNAME, ex.getMessage(), ex);
        }
    }
}
