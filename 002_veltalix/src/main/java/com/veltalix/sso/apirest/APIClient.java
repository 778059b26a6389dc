/*
 * Sends requests to the remote REST API over HTTPS and turns the replies into JSON objects or
 * protobuf messages. send posts a JSON command, either as plain JSON to the v12 endpoint or
 * wrapped in an encrypted ApiRequest for the v14 endpoint. callKeeperApi posts protobuf bytes to
 * the v15 endpoint through doPost and simpleRestCall, then decrypts the reply with that request's
 * own transmission key. createApiRequest encrypts each transmission key with the bundled public
 * key chosen by keyId, the one piece of mutable state these paths share. When the server answers
 * that the key is wrong and names another key_id, send and callKeeperApi store it and retry, up to
 * KEEPER_KEY_ROTATION_TRIES times.
 */
package com.veltalix.sso.apirest;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.veltalix.encryption.BCEncryptionUtil;
import com.veltalix.encryption.Encrypter;
import com.veltalix.encryption.EncryptionUtil;
import com.veltalix.encryption.GCMEncrypter;
import com.veltalix.proto.Authentication.ApiRequest;
import com.veltalix.proto.Authentication.ApiRequestPayload;
import com.veltalix.sso.SsoConnect;
import com.veltalix.sso.StatusTracker;
import com.veltalix.sso.api.APIHost;
import com.veltalix.sso.apirest.datatype.KeeperApiException;
import com.veltalix.typesafety.BuildProperties;
import com.veltalix.util.KeeperEncryption;
import com.veltalix.util.TranslationKey;
import com.veltalix.util.Translator;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles real network communications with the Keeper API
 */
@Singleton
@SuppressWarnings("WeakerAccess")
public class APIClient {
    /**
     * Fairly generic endpoint used to verify connection with the Keeper API
     */
    public static final String API_PING  = "/api/rest/ping";
    /**
     * The text to expect as the response for a successful ping.
     */
    public static final String API_PING_SUCCESS = "alive";
    /**
     * Endpoint paths with no leading slash; callKeeperApi appends the one it is given to the v15
     * base URL, as AccountSummary does with API_AUTH_ACCOUNT_SUMMARY.
     */
    public static final String API_AUTH_2FA_SEND_PUSH  = "authentication/2fa_send_push";
    public static final String API_AUTH_2FA_VALIDATE  = "authentication/2fa_validate";
    public static final String API_AUTH_ACCOUNT_SUMMARY  = "login/account_summary";
    public static final String API_AUTH_APPROVE_DEVICE  = "authentication/approve_device";
    public static final String API_AUTH_APPROVE_DEVICE_INSTANT  = "authentication/approve_device_instant";
    public static final String API_AUTH_CREATE_USER_SSO  = "authentication/create_user_sso";
    public static final String API_AUTH_GET_DEVICE_TOKEN  = "authentication/get_device_token";
    public static final String API_AUTH_LOGOUT  = "authentication/logout_v3";
    public static final String API_AUTH_LOGOUT_V3  = "vault/logout_v3";
    public static final String API_AUTH_PRE_LOGIN  = "authentication/pre_login";
    public static final String API_AUTH_REGISTER_DEVICE  = "authentication/register_device";
    public static final String API_AUTH_REGISTER_DEVICE_IN_REGION = "authentication/register_device_in_region";
    public static final String API_AUTH_REGISTER_ENCRYPTED_DATA_KEY_FOR_DEVICE  = "authentication/register_encrypted_data_key_for_device";
    public static final String API_AUTH_REQUEST_CREATE_USER  = "authentication/request_create_user";
    public static final String API_AUTH_REQUEST_DEVICE_ADMIN_APPROVAL  = "authentication/request_device_admin_approval";
    public static final String API_AUTH_REQUEST_DEVICE_VERIFICATION  = "authentication/request_device_verification";
    public static final String API_AUTH_START_LOGIN  = "authentication/start_login";
    public static final String API_AUTH_UPDATE_DEVICE  = "authentication/update_device";
    public static final String API_AUTH_VALIDATE_AUTH_HASH  = "authentication/validate_auth_hash";
    public static final String API_AUTH_VALIDATE_CREATE_USER_VERIFICATION_CODE  = "authentication/validate_create_user_verification_code";
    public static final String API_AUTH_VALIDATE_DEVICE_VERIFICATION_CODE  = "authentication/validate_device_verification_code";
    public static final String API_AUTH_VALIDATE_MASTER_PASSWORD  = "authentication/validate_master_password";
    public static final String API_BREACHWATCH_GET_ENTERPRISE_PUBLIC_KEY = "breachwatch/get_enterprise_public_key";
    public static final String API_ENTERPRISE_APPROVE_USER_DEVICES  = "enterprise/approve_user_devices";
    public static final String API_ENTERPRISE_GET_SECURITY_REPORT_DATA  = "enterprise/get_security_report_data";
    public static final String API_ENTERPRISE_GET_SSO_SERVICE_PROVIDER  = "enterprise/get_sso_service_provider";
    public static final String API_ENTERPRISE_NODE_TO_MANAGED_COMPANY  = "enterprise/node_to_managed_company";
    public static final String API_ENTERPRISE_SET_ENCRYPTED_TEAM_KEY  = "enterprise/set_encrypted_team_key";
    public static final String API_ENTERPRISE_SET_ENTERPRISE_USER_DATA_KEY  = "enterprise/set_enterprise_user_data_key";
    public static final String API_RECORD_FILES_ADD  = "vault/files_add";
    public static final String API_RECORD_FILES_DOWNLOAD  = "vault/files_download";
    public static final String API_RECORD_GET_RECORD_TYPES  = "vault/get_record_types";
    public static final String API_RECORD_RECORDS_ADD  = "vault/records_add";
    public static final String API_RECORD_RECORDS_UPDATE  = "vault/records_update";
    public static final String API_RECORD_RECORD_TYPE_ADD  = "vault/record_type_add";
    public static final String API_RECORD_RECORD_TYPE_DELETE  = "vault/record_type_delete";
    public static final String API_RECORD_RECORD_TYPE_UPDATE  = "vault/record_type_update";
    public static final String API_SEND_SESSION_MESSAGE  = "pushserver/send_session_message";
    public static final String API_SSOC_CONFIG = "sso/config/";
    public static final String API_SSOC_IDP_METADATA = "sso/config/sso_cloud_upload_idp_metadata";
    public static final String API_SSOC_SAML_BASE_PATH = "sso/saml/";
    public static final String API_SSOC_SAML_LOGOUT = "sso/saml/logout/";
    public static final String API_SSOC_SAML_METADATA = "sso/saml/metadata/";
    public static final String API_SSOC_SERVICE_PROVIDER_CONFIGURATION_GET  = "sso/config/sso_cloud_sp_configuration_get";
    public static final String API_SSOC_SERVICE_PROVIDER_CONFIGURATION_SET  = "sso/config/sso_cloud_sp_configuration_set";
    public static final String API_UTIL_KEEP_ALIVE = "keep_alive";
    public static final String API_UTIL_LOGGER_GET = "logger/get";
    public static final String API_USER_SET_USER_SETTING  = "setting/set_user_setting";

    private static final Logger logger = LogManager.getLogger(APIClient.class);

    private static final int TIME_OUT = 10000; // 10 seconds
    /*
        The number of times we loop calling the Keeper API
        when negotiating for a public key.
     */
    private static final int KEEPER_KEY_ROTATION_TRIES = 12 * (KeeperEncryption.PUBLIC_KEYS.length -1 );

    /**
     * Besides supplying the base URLs, this object is set as the hostname verifier on every
     * HttpsURLConnection opened by send and get.
     */
    private final APIHost apiHost;
    private final BuildProperties buildProperties;
    /**
     * Supplies the version numbers and version string that send uses to choose the v12 or v14
     * endpoint and to fill client_version.
     */
    private final StatusTracker statusTracker;
    /**
     * Used only to build the localized fallback message when send catches an exception.
     */
    private final Translator translator;

    /**
     * Keeper comes with a set of public keys that the local client must
     * use when sending messages the first time.
     * <p>
     * The server will send back a response indicating that the key it
     * received from us is out of date and provide the ID of the key to use
     * instead.
     */
    private int keyId;

    /**
     * Constructor
     *
     * @param apiHost         Used for determining the base API URL
     * @param buildProperties Common static place to provide version number
     * @param translator      A text resource to convert English messages into other languages
     */
    @Inject
    public APIClient(APIHost apiHost, BuildProperties buildProperties, Translator translator,
                     StatusTracker statusTracker) {
        // Public key 1 is used until a server reply with error "key" names another key_id.
        keyId = 1;
        this.apiHost = apiHost;
        this.buildProperties = buildProperties;
        this.translator = translator;
        this.statusTracker = statusTracker;
    }

    /**
     * Accepts a reply that is either plain JSON text or ciphertext under the request's
     * transmission key. It first parses the raw bytes as UTF-8 JSON and decrypts only when that
     * fails. Null or empty data gives an empty object, as does decrypted text that is not JSON;
     * exceptions other than JSONException thrown while decrypting reach the caller.
     */
    public static JSONObject decodeResponse(Encrypter transmissionEncrypter, byte[] data) {
        if (data == null || data.length == 0) {
            return new JSONObject();
        }
        try {
            String origDataStr = new String(data, StandardCharsets.UTF_8);
            JSONObject result = new JSONObject(origDataStr);
            logger.debug("Received {}", origDataStr);
            return result;
        } catch (JSONException ignored) {
        }

        try {
            String plainDataStr = transmissionEncrypter.decryptToString(data);
            JSONObject result = new JSONObject(plainDataStr);
            logger.debug("Received enc {}", plainDataStr);
            return result;
        } catch (JSONException e) {
            logger.error("Unable to decrypt Keeper API response");
            return new JSONObject();
        }
    }

    /**
     * Posts one JSON command and reports network and server errors inside its try block through
     * the returned JSON rather than by throwing: a decoded success reply, a decoded error reply,
     * or an object with result "fail" and a message. The caller's request object is changed in
     * place, gaining client_version and locale.
     */
    public JSONObject send(JSONObject request) {
        byte[] responseData = new byte[0];
        HttpsURLConnection con = null;
        int httpResponseCode = 0;
        BufferedInputStream inputStream = null;
        JSONObject result = null;

        // One transmission key is made per call and reused by every retry below; decodeResponse
        // needs this same key to read an encrypted reply.
        byte[] transmissionKey = BCEncryptionUtil.generateKey();
        Encrypter transmissionEncrypter = new GCMEncrypter(transmissionKey);

        int apiMajorVersion = statusTracker.getVersionNumbers()[0];
        String fullVersion = statusTracker.getVersion();
        // Drops the last dot-separated part, so "16.5.2" is sent as "16.5". The version must
        // contain a dot: otherwise lastIndexOf gives -1 and substring throws before the try block
        // is entered.
        String versionStr = fullVersion.substring(0, fullVersion.lastIndexOf('.'));
        logger.debug("SSOConnect version = {}", fullVersion);
        logger.debug("Client version = {}", versionStr);
        // Versions below 12 are raised to 12, so any value other than exactly 12 selects the v14
        // URL and the encrypted body.
        if (apiMajorVersion < 12) {
            apiMajorVersion = 12;
        }

        request.put("client_version", versionStr);
        request.put("locale", Locale.getDefault().toLanguageTag());
        // Read before the try so that the outer catch can still name the command when the failure
        // happens inside the loop.
        String command = request.optString("command");
        logger.debug("request: {} ", request.toString());
        try {
            String urlPath = (apiMajorVersion == 12)
                    ? apiHost.getV12NonEncryptedRestAPIString()
                    : apiHost.getV14NonEncryptedRestAPIString();
            URL apiUrl = new URL(urlPath);
            /*
                Plan:
                * The default keyId is 1;
                * On the first iteration through the loop we should try sending a command.
                 * If the server responds with an error and indicates (key) that
                   the API key was wrong and tells us a new key to use
                    * Change our answer to the keyId it gives
                    * Try again
                 * If the server responds with an error and includes a reason other than key,
                   then it's an error we should return to the user.
             */
            for (int key_rotation_ix = KEEPER_KEY_ROTATION_TRIES; key_rotation_ix > 0; key_rotation_ix--) {
                // The loop runs KEEPER_KEY_ROTATION_TRIES times at most, that is 12 times one less
                // than the number of bundled public keys; with 5 keys that is 48 attempts. Each
                // pass opens a fresh connection, because an HttpsURLConnection cannot send a
                // second request once its response has been read.
                con = (HttpsURLConnection) apiUrl.openConnection();
                logger.debug("path: {}", con.getURL().toString());
                con.setHostnameVerifier(apiHost);
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("User-Agent", "Keeper SSO " + buildProperties.getClientVersion());
                con.setConnectTimeout(TIME_OUT);
                con.setReadTimeout(TIME_OUT);
                con.setAllowUserInteraction(false);
                con.setDoOutput(true);

                // v12 takes the command as plain JSON bytes in the platform default charset. The
                // v14 branch wraps the same JSON, as UTF-8, in a protobuf ApiRequest together with
                // the session_token text (empty when absent), encrypted under the transmission key
                // and the public key for keyId.
                if (apiMajorVersion == 12) {
                    con.getOutputStream().write(request.toString().getBytes());
                    con.getOutputStream().flush();
                } else {
                    String sessionToken = request.optString("session_token");
                    ApiRequest apiRequest = createApiRequest(ByteString.copyFrom(request.toString().getBytes(StandardCharsets.UTF_8)),
                                            sessionToken.getBytes(StandardCharsets.UTF_8), transmissionKey);

                    con.getOutputStream().write(apiRequest.toByteArray());
                    con.getOutputStream().flush();
                }

                inputStream = null;
                // Statuses of 400 and above are read from the error stream, since getInputStream
                // throws for them.
                httpResponseCode = con.getResponseCode();
                logger.debug("Response code: {}", httpResponseCode);
                if (httpResponseCode < 400) {
                    inputStream = new BufferedInputStream(con.getInputStream());
                } else {
                    inputStream = new BufferedInputStream(con.getErrorStream());
                }

                // todo - use IOUtils?
                byte[] input = new byte[10 * 1024 * 1024];                // up to 10 MB
                // Each chunk read is appended to buffer at offset index, so after the loop index
                // is the total length and responseData keeps exactly that many bytes; two reads of
                // 4096 and 1000 bytes leave index at 5096. read returns -1 at end of stream, which
                // ends the loop.
                byte[] buffer = new byte[10 * 1024 * 1024];                // up to 10 MB
                int index = 0;
                int numberBytes;
                while ((numberBytes = inputStream.read(input)) > 0) {
                    System.arraycopy(input, 0, buffer, index, numberBytes);
                    index += numberBytes;
                }
                inputStream.close();
                responseData = new byte[index];
                System.arraycopy(buffer, 0, responseData, 0, index);

                // A success reply ends the call at once; a decoding exception becomes a result of
                // "fail" whose message is the raw body as text.
                if (httpResponseCode < 400) {
                    try {
                        result = decodeResponse(transmissionEncrypter, responseData);
                        logger.debug("received response: command={}, result={} {}", result.optString("command"), result.optString("result"), result.optString("result_code"));
                    } catch (Exception ex) {
                        logger.error("failed to decrypt keeperapp response: {}", ex.getMessage(), ex);
                        return new JSONObject()
                                .put("result", "fail")
                                .put("message", new String(responseData, StandardCharsets.UTF_8));
                    }

                    return result;
                }
                // A 401 is the status expected when the server rejects the public key, so it is
                // logged at debug level; the body still decides whether a key switch happens.
                if (httpResponseCode != 401) {
                    logger.error("keeperapp api http error response: " + httpResponseCode);
                } else {
                    logger.debug("rotating keeperapp key");
                }
                try {
                    result = decodeResponse(transmissionEncrypter, responseData);
                    logger.debug("received error response: command={}, result={} {}", command, result.optString("error"), result.optString("result_code"));
                    // Only error "key" triggers a retry: keyId takes the server's key_id and the
                    // loop repeats, so the next v14 body uses that public key. A missing or
                    // non-integer key_id makes getInt throw, and the catch below turns that into a
                    // fail result.
                    if ("key".equals(result.optString("error"))) {
                        keyId = result.getInt("key_id");
                        logger.debug("Switching keys to {}", keyId);
                        continue;
                    }
                } catch (Exception ex) {
                    logger.error("failed to interpret keeperapp response: {}", ex.getMessage(), ex);
                    result = new JSONObject()
                            .put("result", "fail")
                            .put("message", new String(responseData, StandardCharsets.UTF_8));
                }
                logger.trace("whole request: " + request.toString());
                logger.trace("whole response: " + result.toString());
                if (logger.isDebugEnabled()) {
                    logger.debug("response: " + request.optString("command") + ", " + result.optString("result")
                            + ", " + result.optString("result_code") + ", " + result.optString("message"));
                }
                // Any other error reply is returned as decoded, without a retry.
                return result;
            }
            // Reached when every pass ended in a key switch, leaving result as the last decoded
            // key error, or when the loop count is zero, leaving it null.
            logger.error("Keeper API Connection failed to negotiate a public key with the server after {} tries.  Shouldn't happen!", KEEPER_KEY_ROTATION_TRIES);
            // TODO: Maybe this should throw an OperationFailedException?
            return result;
        } catch (Exception ex) {
            // Connection, stream and URL failures end here as a fail object; the translated text
            // has its XXX placeholder replaced by the exception message, or by the exception's
            // toString when the message is null.
            logger.error("unable to process command: " + command, ex);

            // At debug level the response headers and the body bytes read so far are printed to
            // standard output.
            if (logger.isDebugEnabled()) {
                for (Map.Entry<String, List<String>> header : con.getHeaderFields().entrySet()) {
                    System.out.printf("  %20s: %s\n", header.getKey(), Arrays.toString(header.getValue().toArray()));
                }
                System.out.println("  Content: " + new String(responseData, StandardCharsets.UTF_8));
            }
            return new JSONObject()
                    .put("result", "fail")
                    .put("message", translator.get(TranslationKey.UNKNOWN_ERROR_WITH_ERROR_CODE)
                            .replace("XXX", ex.getMessage() == null ? ex.toString():ex.getMessage()))
                    .put("additional_info", ex.toString());
        }
    }

    public String get(String endpoint){
        HttpsURLConnection con = null;
        int httpResponseCode = 0;
        BufferedInputStream inputStream = null;
        String result = "error";
        try {
            String urlPath = "https://" + apiHost.getApiHost() + endpoint;
            URL apiUrl = new URL(urlPath);
            logger.debug("GET: {}", apiUrl.toString());
            con = (HttpsURLConnection) apiUrl.openConnection();
            con.setHostnameVerifier(apiHost);
            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type", "text/plain");
            con.setRequestProperty("User-Agent", "Keeper SSO " + buildProperties.getClientVersion());
            con.setConnectTimeout(TIME_OUT);
            con.setReadTimeout(TIME_OUT);
            con.setAllowUserInteraction(false);
            con.setDoOutput(false);

            con.connect();
            inputStream = null;
            httpResponseCode = con.getResponseCode();
            logger.debug("Response code: {}", httpResponseCode);
            if (httpResponseCode < 400) {
                inputStream = new BufferedInputStream(con.getInputStream());
            } else {
                inputStream = new BufferedInputStream(con.getErrorStream());
            }

            // Same chunk-copy read as in send, bounded by the size of buffer.
            byte[] input = new byte[10 * 1024 * 1024];                // up to 10 MB
            byte[] buffer = new byte[10 * 1024 * 1024];                // up to 10 MB
            int index = 0;
            int numberBytes;
            while ((numberBytes = inputStream.read(input)) > 0) {
                System.arraycopy(input, 0, buffer, index, numberBytes);
                index += numberBytes;
            }
            byte[] responseData = new byte[index];
            System.arraycopy(buffer, 0, responseData, 0, index);

            result = new String(responseData, StandardCharsets.UTF_8);
            if (httpResponseCode >= 400) {
                logger.error("keeperapp api http error code: \"{}\"", httpResponseCode);
                logger.error("keeperapp api http error response: \"{}\"", result);
            }
        } catch (Exception ex) {
            logger.error("unable to process GET request: {}", endpoint, ex);
        } finally {
            con.disconnect();
        }
        return result;
    }

    /**
     * Serializes the protobuf message and delegates, so retries, null returns and exceptions are
     * the same as in callKeeperApi.
     */
    public <TResult extends Message> TResult callKeeperApiWithMessage(String api, Message message, MessageProducer<TResult> messageProducer, byte[] sessionToken) throws KeeperApiException {
        return callKeeperApi(api, message.toByteString(), messageProducer, sessionToken);
    }

    /**
     * Posts a protobuf request to the v15 endpoint named by api and parses the decrypted reply
     * with messageProducer. It returns null when messageProducer is null, when the decrypted reply
     * is empty, or when any exception other than KeeperApiException occurs, which is only logged.
     * Server error statuses surface as KeeperApiException from doPost.
     */
    public <TResult extends Message> TResult callKeeperApi(String api, ByteString messageBytes, MessageProducer<TResult> messageProducer, byte[] sessionToken) throws KeeperApiException {
        HttpEntity responseEntity = null;

        String url = apiHost.getV15RestAPIString() + api;

        for (int keyRotationIx = KEEPER_KEY_ROTATION_TRIES; keyRotationIx > 0; keyRotationIx--) {
            try {
                // Unlike send, a new transmission key is made on every attempt, and
                // createApiRequest reads keyId afresh, so a retry after a key switch encrypts with
                // the new public key.
                byte[] transmissionKey = BCEncryptionUtil.generateKey();
                GCMEncrypter transmissionEncrypter = new GCMEncrypter(transmissionKey);

                ApiRequest apiRequest = createApiRequest(messageBytes, sessionToken, transmissionKey);

                responseEntity = doPost(url, apiRequest.toByteArray(), transmissionEncrypter);

                // A null producer means the reply body is not wanted; doPost has still run, so an
                // error status has already thrown.
                if (messageProducer == null) {
                    return null;
                }

                // The body is decrypted with the same key that createApiRequest placed, encrypted,
                // in this request.
                byte[] responseBytes = transmissionEncrypter
                        .decrypt(transmissionKey, EntityUtils.toByteArray(responseEntity), null);
                if (responseBytes != null && responseBytes.length > 0) {
                    return messageProducer.produce(responseBytes);
                } else {
                    // TODO: Maybe this should throw an OperationFailedException?
                    return null;
                }

            } catch (KeeperApiException kex) {
                // Only a 401 whose decoded error JSON says "key" leads to a retry with the
                // server's key_id; every other KeeperApiException is rethrown unchanged.
                if (kex.getHttpResponseCode() == 401) {
                    if ("key".equals(kex.getErrorJson().optString("error"))) {
                        keyId = kex.getErrorJson().getInt("key_id");
                        logger.debug("Rotating to encryption key {}", keyId);
                        continue;
                    }
                }
                throw kex;
            } catch (Exception ex) {
                // TODO: Maybe this should throw an OperationFailedException?
                logger.error("Unknown error calling Keeper v15 API: " + ex.getMessage(), ex);
                // Other failures, such as decryption errors or an InvalidProtocolBufferException
                // from the producer, are logged and give null instead of an exception.
                return null;
            }
        }
        /*
            Hitting this condition is .. surprising.
         */
        String msg = "Keeper API Connection failed to negotiate a public key with the server after "
                + KEEPER_KEY_ROTATION_TRIES + " tries.  Shouldn't happen!";
        // Reached when no attempt returned or threw; the failure is reported through
        // SsoConnect.importantMessage and the log, then thrown with status 500 and a fail JSON.
        SsoConnect.importantMessage(msg);
        logger.error(msg);
        // TODO: Maybe this should throw an OperationFailedException?
        JSONObject errorJson = new JSONObject()
                .put("result", "fail")
                .put("message", msg)
                ;
        throw new KeeperApiException(msg, 500, responseEntity, errorJson, null);
    }

    /**
     * Creates a new default client on each call and closes it before returning. A null entity
     * sends a POST with no body. At debug level the full payload is logged as hex. The response
     * body is read into memory first; the caller consumes its entity.
     */
    public HttpResponse simpleRestCall(String url, byte[] entity) throws IOException {
        CloseableHttpClient client = HttpClients.createDefault();

        HttpPost httpPost = new HttpPost(url);

        if (entity != null) {
            HttpEntity httpEntity = new ByteArrayEntity(entity);
            httpPost.setEntity(httpEntity);
            logger.debug("Rest Call: {}: {}", url, Hex.encodeHexString(entity));
        } else {
            logger.debug("Rest Call: {}: no data", url);
        }

        // The content type is binary for every call, including those with no body.
        httpPost.setHeader("Content-Type", "application/octet-stream");
        HttpResponse response;
        try (client) {
            response = client.execute(httpPost);
            // The wrapping happens inside the try block because client is closed when it ends; the
            // buffered copy stays readable after that.
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
        }
        logger.debug("Response: {}: {}", url, response.getStatusLine().getStatusCode());

        return response;
    }

    /**
     * Returns the response entity for statuses below 400. For 400 and above the body is decoded
     * with decodeResponse, plain or encrypted with transmissionEncryptor, and condensed by
     * getErrorMessageFromKeeperJSON. Every failure, network errors included, leaves as a
     * KeeperApiException carrying the status code (0 if no response arrived), the error entity and
     * the decoded JSON with result set to "fail".
     */
    public HttpEntity doPost(String url, byte[] entity, Encrypter transmissionEncryptor) throws KeeperApiException {

        int httpResponseCode = 0;
        byte[] entityBytes = null;
        HttpEntity httpEntity = null;
        JSONObject result = new JSONObject();
        try {
            HttpResponse response = simpleRestCall(url, entity);
            StatusLine statusLine = response.getStatusLine();
            httpResponseCode = statusLine.getStatusCode();

            if (httpResponseCode >= 400) {
                httpEntity = response.getEntity();
                if (httpEntity != null) {
                    // The entity is a BufferedHttpEntity, which is repeatable, so reading it here
                    // still leaves it readable for whoever receives it in the exception.
                    entityBytes = EntityUtils.toByteArray(httpEntity);
                }
                result = APIClient.decodeResponse(transmissionEncryptor, entityBytes);
                String kError = getErrorMessageFromKeeperJSON(result);

                // Thrown so that the catch below builds the KeeperApiException in one place; its
                // message is the condensed server error text.
                throw new IOException(kError);
            }
            return response.getEntity();

        } catch (Exception ex) {
            String msg  = ex.getMessage();
            // Messages beginning with these prefixes, and null messages, are logged as one line
            // without a stack trace; any other message is logged with the status, text, URL and
            // the exception's trace.
            if ( msg != null && !msg.startsWith("bad_request: login token") &&    // these strings come from Keeper. There are a   bunch of them
                                                !msg.startsWith("two_factor_code_invalid: The Two-Factor code") &&
                                                !msg.startsWith("key: key")
                    ) {

                String errmsg = "Keeper returned error " + httpResponseCode + ": " + msg + " when calling " + url;
                logger.error(errmsg, ex);
            } else {
                logger.error("Keeper returned error " + httpResponseCode + " when calling " + url);
                }

            result.put("result", "fail");

            // callKeeperApi reads this status code and error JSON to decide whether to switch
            // keys.
            throw new KeeperApiException(msg, httpResponseCode,httpEntity, result, ex);
        }
    }

    /**
     * Builds the outer request. The optional message bytes and session token go into an
     * ApiRequestPayload whose serialized form is encrypted with transmissionKey. transmissionKey
     * itself is encrypted with the bundled public key for the current keyId and sent along with
     * that id and the default locale tag; decodeResponse and callKeeperApi use the same
     * transmissionKey to read the reply.
     */
    public ApiRequest createApiRequest(ByteString messageBytes, byte[] sessionToken, byte[] transmissionKey) {
        GCMEncrypter transmissionEncrypter = new GCMEncrypter(transmissionKey);
        // keyId is copied once, so the id written into the request and the public key looked up
        // always match, even if another call switches keys meanwhile.
        int keyId = this.keyId;
        byte[] publicKey = KeeperEncryption.getPublicKey(keyId);

        ApiRequestPayload.Builder payloadBuilder = ApiRequestPayload.newBuilder();
        // A null message or token leaves that payload field unset.
        if (messageBytes != null) {
            payloadBuilder.setPayload(messageBytes);
        }

        if (sessionToken != null) {
            payloadBuilder.setEncryptedSessionToken(ByteString.copyFrom(sessionToken));
        }

        byte[] payloadBytes = payloadBuilder.build().toByteArray();

        return ApiRequest.newBuilder()
                                    .setPublicKeyId(keyId)
                                    .setEncryptedTransmissionKey(ByteString.copyFrom(EncryptionUtil.encryptWithKey(publicKey, transmissionKey)))
                                    .setEncryptedPayload(ByteString.copyFrom(transmissionEncrypter.encrypt(payloadBytes)))
                                    .setLocale(Locale.getDefault().toLanguageTag())
                                    .build();
    }

    /**
     * Builds a one-line error text: the error field, when present, as a prefix, followed by the
     * first non-blank value among additional_info, message, result_code and location, in that
     * order. {"error":"bad_request","message":"login token expired"} gives "bad_request: login
     * token expired". When none of those fields is non-blank the result is "unknown" and any error
     * prefix is dropped.
     */
    public String getErrorMessageFromKeeperJSON(JSONObject response) {
        String[] fieldsToCheck = {
                "additional_info",
                "message",
                "result_code",
                "location"
        };
        String msg = "";

        if (response.has("error")) {
            msg = response.getString("error") + ": ";
        }

        for (String field : fieldsToCheck) {
            if (!StringUtils.isBlank(response.optString(field))) {
                msg += response.optString(field);
                return msg;
            }
        }

        return "unknown";
    }

    /**
     * Current public key id: 1 until a server reply switches it.
     */
    public int getKeyId() {
        return keyId;
    }

    /**
     * Turns decrypted reply bytes into a protobuf message; a generated parseFrom(byte[]) method
     * reference fits it, and callKeeperApi catches its InvalidProtocolBufferException and returns
     * null.
     */
    @FunctionalInterface
    public interface MessageProducer<TResult extends Message> {
        TResult produce(byte[] data) throws InvalidProtocolBufferException;
    }
}
