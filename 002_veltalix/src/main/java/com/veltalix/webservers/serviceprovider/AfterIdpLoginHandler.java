/*
 * Handles the browser POST that arrives after an identity provider login. It parses and validates
 * the SAML response, maps the asserted email to a local user record, and answers with a JSON body,
 * a success page or a redirect carrying a login token. handle drives the whole flow and returns
 * early at each failure; each early return records the outcome in samlResponseTracker and reports
 * the error as a redirect or as the success.html page. getUser and commitPassword read and rewrite
 * a user's encrypted password JSON. decryptUserPasswordData opens that JSON and getSsoKeyEncrypter
 * seals it, using an encrypter built once and kept in a field.
 */
package com.veltalix.webservers.serviceprovider;

import com.google.inject.Inject;
import com.veltalix.encryption.BCEncryptionUtil;
import com.veltalix.encryption.BCStrongEncrypter;
import com.veltalix.encryption.EncryptionUtil;
import com.veltalix.sso.SamlResponseTracker;
import com.veltalix.sso.api.APIHost;
import com.veltalix.sso.api.SsoSetUserData;
import com.veltalix.sso.database.UserDAO;
import com.veltalix.sso.database.UserDTO;
import com.veltalix.typesafety.IDPType;
import com.veltalix.util.SamlMonkey;
import com.veltalix.util.SamlResponseUtil;
import com.veltalix.util.SamlStatusCodeInfo;
import com.veltalix.webservers.config.Configuration;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.xml.bind.ValidationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.json.JSONObject;
import org.opensaml.saml.common.SAMLException;
import org.opensaml.saml.saml2.core.StatusResponseType;
import org.opensaml.xmlsec.signature.support.SignatureException;

public class AfterIdpLoginHandler extends AbstractHandler {

    private static final Logger logger = LogManager.getLogger(AfterIdpLoginHandler.class);
    /**
     * These keys name fields of the JSON returned to the client. PASSWORD and NEW_PASSWORD also
     * name the fields inside each user's encrypted password JSON, COMMIT_PASSWORD and NEW_PASSWORD
     * are compared with the RelayState action, and PROVIDER_NAME becomes a path segment of the
     * success redirect.
     */
    public static final String EMAIL = "email";
    public static final String PASSWORD = "password";
    public static final String NEW_PASSWORD = "new_password";
    public static final String COMMIT_PASSWORD = "commit_password";
    public static final String VERIFICATION_CODE = "verification_code";
    public static final String PROVIDER_NAME = "provider_name";
    /**
     * Keys of the map returned by getUser: FIELD_DATA holds the UserDTO and FIELD_RESPONSE holds
     * the JSONObject returned by the save call.
     */
    private static final String FIELD_DATA = "data";
    private static final String FIELD_RESPONSE = "response";

    private final HttpHandlerUtils httpHandlerUtils;
    private final UserDAO userDAO;
    private final Configuration configuration;
    private final SSLUtils samlUtils;
    private final IdentityProviderMetaData identityProviderMetaData;
    private final String myEndPoint;
    private final String myEntityId;
    private final SsoSetUserData saveUserData;
    private final APIHost apiHost;
    private final IDPType idpType;
    private final SamlResponseTracker samlResponseTracker;
    private final SamlResponseUtil samlRespUtil;
    /**
     * Null until getSsoKeyEncrypter first builds it from the configured SSO key; later calls reuse
     * the same instance.
     */
    private BCStrongEncrypter ssoKeyEncrypter = null;

    @Inject
    public AfterIdpLoginHandler(HttpHandlerUtils httpHandlerUtils
            , UserDAO userDAO
            , Configuration configuration
            , SSLUtils samlUtils
            , IdentityProviderMetaData identityProviderMetaData
            , SsoConnectMetaData ssoConnectMetaData
            , SsoSetUserData saveUserData
            , APIHost apiHost
            , IDPType idpType
            , SamlResponseTracker samlResponseTracker
            , SamlResponseUtil samlResponseUtil) {
        this.httpHandlerUtils = httpHandlerUtils;
        this.userDAO = userDAO;
        this.configuration = configuration;
        this.samlUtils = samlUtils;
        this.identityProviderMetaData = identityProviderMetaData;
        // Both values are derived from the SSO Connect base URL and handed to the SAML validation
        // call in handle. For a base B, the entity id is "B/sso-connect" and the endpoint is B
        // followed by the IdP login context. ssoConnectMetaData itself is not kept.
        this.myEntityId = ssoConnectMetaData.getSsoConnectBaseUrl() + "/sso-connect";
        this.myEndPoint = ssoConnectMetaData.getSsoConnectBaseUrl() + ssoConnectMetaData.getIdpLoginContext();
        this.saveUserData = saveUserData;
        this.apiHost = apiHost;
        this.idpType = idpType;
        this.samlResponseTracker = samlResponseTracker;
        this.samlRespUtil = samlResponseUtil;
    }


    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // These flags and locals feed the final tracker entry; each one records how far the
        // request got before it succeeded or returned.
        boolean samlSuccess = true;
        JSONObject jsonResponse = null;
        UserDTO userDTO = null;
        boolean isParsed = false;
        boolean isValidated = false;
        boolean alwaysRedirect = false;
        String samlResponse = null;
        String username = null;
        String messageXML = null;
        Map<String,String> samlAttributes = new HashMap<>();
        // The RelayState becomes a map whose keys steer the flow: dest picks the redirect target,
        // action selects a password commit or a new password, key encrypts the returned passwords,
        // and json or embedded choose the response form.
        Map<String, String> relayState =
                httpHandlerUtils.parseRelayState(request.getParameter("RelayState"));

        Map<String, Object> outputParams = new HashMap<>();
        // Marks the request as handled so Jetty does not pass it on to later handlers, even when
        // an error page is returned below.
        baseRequest.setHandled(true);

        if (logger.isDebugEnabled()) {
            logger.debug("Login Response from IDP: parameters = {}", SamlResponseUtil.listEnumeration(request.getParameterNames(), request::getParameter));
            logger.debug("Request is from {}:{}", request.getRemoteHost(),request.getRemotePort());
        }
        outputParams.put("domain", "https://" + apiHost.getApiHost());
        String defaultDestination = "vault";
        String destination = relayState.get("dest");
        if (destination == null)
            destination = defaultDestination;
        String redirectUrl = "";
        if (destination.startsWith("app")) {
            String[] parts = destination.split("\\.");
            if (parts.length >= 2)
                destination = httpHandlerUtils.sanitizeParameterValue(parts[0], parts[1]);
            else
                destination = "veltalix";
            redirectUrl = destination + "://";
            alwaysRedirect = true;
        }
        else {
            redirectUrl = "https://" + apiHost.getApiHost() + "/" + destination;
        }
        // username and messageXML are still null here, so the tracker entry for a missing response
        // carries no user or XML.
        if (request.getParameter("SAMLResponse") == null) {
            samlResponseTracker.addMessage("Response", "login", username, null, null, false, false, false, false
                    , "The IDP did not send a SAML Response", null, relayState, messageXML);
            outputParams.putAll(SamlResponseUtil.ERROR_RESPONSE_PARAMS);
            outputParams.put("errorMessage", "The IdP did not send a SAML Response as expected.");
            outputParams.put("userInstructions", "Please forward the above message to your network administrator.");
            if (alwaysRedirect) {
                redirectUrl += httpHandlerUtils.getErrorToken(outputParams);
                response.sendRedirect(redirectUrl);
            } else {
                httpHandlerUtils.returnPage(response, "success.html", outputParams);
            }
            return;
        }

        StatusResponseType statusResponseType;
        try {
            samlResponse = request.getParameter("SAMLResponse");
            // The raw decoded XML is kept for the tracker before parsing, so a response that fails
            // to parse can still be inspected. If the Base64 text itself is invalid, the decoder
            // throws IllegalArgumentException and messageXML stays null.
            messageXML = new String(Base64.getMimeDecoder().decode(samlResponse), StandardCharsets.UTF_8);
            statusResponseType = samlRespUtil.parseSamlResponse(samlResponse, false);

            // allows us to modify the SAML Response in order to test things like broken signature,
            // missing data, etc.
            if (configuration.getTestSAML() > 0) {
                // Runs only when the configured test value is positive; the altered response is
                // the one that gets validated below.
                statusResponseType = SamlMonkey.alterSAML(
                        configuration.getTestSAML(), statusResponseType, samlUtils);
            }
            String formattedXML = SamlResponseUtil.prettyPrintXML(statusResponseType);
            // The pretty-printed form replaces the raw XML only when printing succeeds.
            if (formattedXML != null)
                messageXML = formattedXML;
        } catch (SAMLException | IllegalArgumentException ex) {
            samlResponseTracker.addMessage("Response", "login", username, null, null, false, false, false, false
                    , "Unable to parse the SAML Response from the IDP", null, relayState, messageXML);
            outputParams.putAll(SamlResponseUtil.ERROR_RESPONSE_PARAMS);
            outputParams.put("errorMessage", "We are unable to parse the SAML Response from the IDP: " + ex.getMessage());
            outputParams.put("userInstructions", "Please ask your network administrator to look at the messages in the SSO Connect SAML debugger.");
            if (alwaysRedirect) {
                redirectUrl += httpHandlerUtils.getErrorToken(outputParams);
                response.sendRedirect(redirectUrl);
            } else {
                httpHandlerUtils.returnPage(response, "success.html", outputParams);
            }
            return;
        }
        isParsed = true;
        // A non-success status ends the request here. The error is logged with the configured
        // domain so the failing instance can be identified.
        JSONObject statusInfo = SamlResponseUtil.getStatus(statusResponseType);
        String resultCode = statusInfo.getString("result_code");
        if (!SamlStatusCodeInfo.isSuccessResultCode(resultCode)) {
            samlSuccess = false;
            String errMessage = "Login unsuccessful: " + statusInfo.getString("message");
            //flag this for us as an error and log
            logger.error(errMessage + ", "+PROVIDER_NAME+": " + configuration.getInstanceProperty("domain"));

            samlResponseTracker.addMessage("Response", "login", username, statusResponseType.getIssuer().getValue(),
                    statusResponseType.getIssueInstant(), false, true, false, false, errMessage, null,
                    relayState, messageXML);
            outputParams.putAll(SamlResponseUtil.ERROR_RESPONSE_PARAMS);
            outputParams.put("errorMessage", errMessage);
            // The user instruction depends on the exact IdP message: "Invalid user session"
            // suggests retrying, and any other message asks the user to forward it.
            outputParams.put("userInstructions", "Invalid user session".equals(statusInfo.getString("message"))
                    ? "Please try again or ask your network administrator to look into the problem."
                    : "Please forward the above message to your network administrator.");
            if (alwaysRedirect) {
                redirectUrl += httpHandlerUtils.getErrorToken(outputParams);
                response.sendRedirect(redirectUrl);
            } else {
                httpHandlerUtils.returnPage(response, "success.html", outputParams);
            }
            return;
        }

        // Every non-success status returned above, so this block is reached with samlSuccess true.
        if (samlSuccess) {
            try {
                // The validation call returns the asserted attributes together with flags such as
                // responseSigned and the SAML.NameID and SAML.SessionIndex values. A response that
                // validates but is not signed is still rejected, by throwing the
                // ValidationException that the catch below handles.
                samlAttributes = SamlResponseUtil.getSamlAttributesAndValidateSamlResponse(statusResponseType,
                        identityProviderMetaData, myEntityId, myEndPoint, samlUtils);
                if (!Boolean.parseBoolean(samlAttributes.get("responseSigned"))) {
                    throw new ValidationException(SamlStatusCodeInfo.getMessage("response_not_signed"));
                }
            } catch (ValidationException | SignatureException ex) {
                String errMessage = "SAML Validation error: " + ex.getMessage();
                logger.error(errMessage);
                // If validation threw, samlAttributes is still the empty map created at the top,
                // so responseSigned parses as false in this entry.
                samlResponseTracker.addMessage("Response", "login", username, statusResponseType.getIssuer().getValue(),
                        statusResponseType.getIssueInstant(), Boolean.parseBoolean(samlAttributes.get("responseSigned")),
                        isParsed, false, false, errMessage, samlAttributes, relayState, messageXML);
                outputParams.putAll(SamlResponseUtil.ERROR_RESPONSE_PARAMS);
                outputParams.put("errorMessage", errMessage);
                outputParams.put("userInstructions", "Please correct the error or forward this message to your network administrator.");
                if (alwaysRedirect) {
                    redirectUrl += httpHandlerUtils.getErrorToken(outputParams);
                    response.sendRedirect(redirectUrl);
                } else {
                    httpHandlerUtils.returnPage(response, "success.html", outputParams);
                }
                return;
            }
            isValidated = true;

            // The attribute holding the email is named by the shared property map_email. Its value
            // is lowercased after the blank check and then serves as the key for every user lookup
            // and save.
            username = samlAttributes.get(configuration.getSharedProperty("map_email"));
            if (StringUtils.isBlank(username)) {
                String errMessage = "The SAML Response did not contain the email attribute '" + configuration.getSharedProperty("map_email") +"'";
                logger.error(errMessage );
                samlResponseTracker.addMessage("Response", "login", username, statusResponseType.getIssuer().getValue(),
                        statusResponseType.getIssueInstant(), true, isParsed, true, false, errMessage, samlAttributes, relayState, messageXML);
                outputParams.putAll(SamlResponseUtil.ERROR_RESPONSE_PARAMS);
                if (logger.isDebugEnabled()) {
                    logger.debug("samlAttributes: ");
                    samlAttributes.forEach((k,v)->{
                        logger.debug("  " + k + " = " + v);
                    });
                }
                outputParams.put("errorMessage", errMessage);
                outputParams.put("userInstructions", "Please ask your network administrator to update the IdP SSO configuration.");
                if (alwaysRedirect) {
                    redirectUrl += httpHandlerUtils.getErrorToken(outputParams);
                    response.sendRedirect(redirectUrl);
                } else {
                    httpHandlerUtils.returnPage(response, "success.html", outputParams);
                }
                return;
            }
            username = username.toLowerCase();

            String action = relayState.get("action");
            // A commit_password action moves the pending new password into place before the user
            // lookup, so getUser and the decryption below see the committed data.
            if (COMMIT_PASSWORD.equals(action)) {
                JSONObject commitResult = commitPassword(username);
                if (!commitResult.getBoolean("result")) {
                    String errMessage = "Error committing the new password: " + commitResult.optString("error");
                    logger.error(errMessage);
                    samlResponseTracker.addMessage("Response", "login", username, statusResponseType.getIssuer().getValue(),
                            statusResponseType.getIssueInstant(), true, isParsed, true, false, errMessage, samlAttributes, relayState, messageXML);
                    outputParams.putAll(SamlResponseUtil.ERROR_RESPONSE_PARAMS);
                    outputParams.put("errorMessage", errMessage);
                    outputParams.put("userInstructions", "Please ask your local Keeper administrator to check into this problem.");
                    if (alwaysRedirect) {
                        redirectUrl += httpHandlerUtils.getErrorToken(outputParams);
                        response.sendRedirect(redirectUrl);
                    } else {
                        httpHandlerUtils.returnPage(response, "success.html", outputParams);
                    }
                    return;
                }
            }

            // getUser either finds the user or creates and saves one, and it also generates a
            // pending new password when the action is new_password.
            Map<String, Object> userResult = getUser(username, NEW_PASSWORD.equals(action), samlAttributes);
            JSONObject saveResponse = (JSONObject) userResult.get(FIELD_RESPONSE);
            // The detail appended to the message is the first available of these: getUser's own
            // message when no save response exists, the save response's message, or its
            // additional_info.
            if (!"success".equals(userResult.get("result"))) {
                String errMessage ="The SSO user (" + username + ") cannot be added in Keeper.";
                if (saveResponse == null) {
                    errMessage +="  " + userResult.get("message");
                } else if (!StringUtils.isEmpty(saveResponse.optString("message"))) {
                    errMessage +="  " + saveResponse.optString("message");
                } else if (!StringUtils.isEmpty(saveResponse.optString("additional_info"))) {
                    errMessage +="  " + saveResponse.optString("additional_info");
                }
                logger.error("Unable to locate or add the user: "+ errMessage);
                samlResponseTracker.addMessage("Response", "login", username, statusResponseType.getIssuer().getValue(),
                        statusResponseType.getIssueInstant(), true, isParsed, true, false, errMessage, samlAttributes, relayState, messageXML);
                outputParams.putAll(SamlResponseUtil.ERROR_RESPONSE_PARAMS);
                outputParams.put("errorMessage", errMessage);
                outputParams.put("userInstructions", "Please ask your local Keeper administrator to check into this problem.");
                if (alwaysRedirect) {
                    redirectUrl += httpHandlerUtils.getErrorToken(outputParams);
                    response.sendRedirect(redirectUrl);
                } else {
                    httpHandlerUtils.returnPage(response, "success.html", outputParams);
                }
                return;
            }
            // A success result without a UserDTO is reported separately as a user that does not
            // exist.
            userDTO = (UserDTO)userResult.get(FIELD_DATA);
            if (userDTO == null ) {
                String errMessage ="The SSO user (" + username + ") does not exist.";
                saveResponse = (JSONObject) userResult.get(FIELD_RESPONSE);
                if (!StringUtils.isEmpty(saveResponse.optString("message"))) {
                    errMessage +="  " + saveResponse.optString("message");
                } else if (!StringUtils.isEmpty(saveResponse.optString("additional_info"))) {
                    errMessage +="  " + saveResponse.optString("additional_info");
                }
                logger.error("Unable to locate or add the user: "+ errMessage);
                samlResponseTracker.addMessage("Response", "login", username, statusResponseType.getIssuer().getValue(),
                        statusResponseType.getIssueInstant(), true, isParsed, true, false, errMessage, samlAttributes, relayState, messageXML);
                outputParams.putAll(SamlResponseUtil.ERROR_RESPONSE_PARAMS);
                outputParams.put("errorMessage", errMessage);
                outputParams.put("userInstructions", "Please ask your local Keeper administrator to check into this problem.");
                if (alwaysRedirect) {
                    redirectUrl += httpHandlerUtils.getErrorToken(outputParams);
                    response.sendRedirect(redirectUrl);
                } else {
                    httpHandlerUtils.returnPage(response, "success.html", outputParams);
                }
                return;
            }
            redirectUrl += "/#email/" + userDTO.getUsername();
            // Decrypting again is required because getUser may have rewritten the data with newly
            // generated passwords. A null result covers both empty data and any failure to decrypt
            // or parse.
            JSONObject decryptedPasswordJson = decryptUserPasswordData(userDTO);
            if (decryptedPasswordJson == null) {
                String errMessage ="Unable to decrypt password data for " + username;
                logger.error(errMessage);
                samlResponseTracker.addMessage("Response", "login", username, statusResponseType.getIssuer().getValue(),
                        statusResponseType.getIssueInstant(), true, isParsed, true, false, errMessage, samlAttributes, relayState, messageXML);
                outputParams.putAll(SamlResponseUtil.ERROR_RESPONSE_PARAMS);
                outputParams.put("errorMessage", errMessage);
                outputParams.put("userInstructions", "Please ask your local Keeper administrator to check into this problem.");
                if (alwaysRedirect) {
                    redirectUrl += httpHandlerUtils.getErrorToken(outputParams);
                    response.sendRedirect(redirectUrl);
                } else {
                    httpHandlerUtils.returnPage(response, "success.html", outputParams);
                }
                return;
            }
            // A null default keeps missing fields null, so the putOpt calls below leave them out
            // of the response.
            String password = decryptedPasswordJson.optString("password", null);
            String newPassword = decryptedPasswordJson.optString("new_password", null);

            // encrypt the passwords with the key passed in the relay state
            if (relayState.get("key") != null) {
                // The RelayState key is base64url-decoded and each password present is encrypted
                // with it and re-encoded as unpadded base64url. Without a key, the passwords go
                // into the response as they were decrypted.
                byte[] key = Base64.getUrlDecoder().decode(relayState.get("key").getBytes());
                if (password != null) {
                    password = Base64.getUrlEncoder().withoutPadding().encodeToString(EncryptionUtil.encryptWithKey(key, password.getBytes()));
                }
                if (newPassword != null) {
                    newPassword = Base64.getUrlEncoder().withoutPadding().encodeToString(EncryptionUtil.encryptWithKey(key, newPassword.getBytes()));
                }
            }

            // putOpt omits null values. session_id starts as the raw SessionIndex, but the switch
            // below overwrites it.
            jsonResponse = new JSONObject()
                    .put("result", "success")
                    .put(EMAIL, username)
                    .putOpt("session_id", samlAttributes.get("SAML.SessionIndex"))
                    .putOpt(PASSWORD, password)
                    .putOpt(NEW_PASSWORD, newPassword)
                    .putOpt(VERIFICATION_CODE, userDTO.getVerificationCode().orElse(null))
                    .putOpt(PROVIDER_NAME, configuration.getInstanceProperty("domain"))
                    .put("command", "sso_login");
            // The only branch is default, so every idpType runs it. session_id becomes the
            // unpadded base64url encoding of a JSON object holding NameID and SessionIndex, for
            // example {"SAML.NameID":"n","SAML.SessionIndex":"s"}.
            switch(idpType) {
                default:
                    jsonResponse.put("SAML.NameID",  samlAttributes.get("SAML.NameID"));
                    JSONObject sessionJson = new JSONObject()
                            .put("SAML.NameID",  samlAttributes.get("SAML.NameID"))
                            .put("SAML.SessionIndex", samlAttributes.get("SAML.SessionIndex"));

                    jsonResponse.put("session_id"
                            , Base64.getUrlEncoder().withoutPadding().encodeToString(sessionJson.toString().getBytes(StandardCharsets.UTF_8))
                    );
            }
        }

        // A request reaches this point only on full success, and the tracker entry records the IdP
        // status message with every flag set.
        samlResponseTracker.addMessage("Response", "login", username, statusResponseType.getIssuer().getValue(),
                statusResponseType.getIssueInstant(), Boolean.parseBoolean(samlAttributes.get("responseSigned")),
                isParsed, isValidated, samlSuccess, statusInfo.getString("message"), samlAttributes, relayState, messageXML);

        if (relayState.containsKey("json")) {
            httpHandlerUtils.respond(response, jsonResponse);
        } else if (relayState.containsKey("embedded")) {
            outputParams.put("token", jsonResponse.toString());
            outputParams.put("domain", "https://" + apiHost.getApiHost());
            logger.debug("return success page to {}:{}", request.getRemoteHost(), request.getRemotePort());
            httpHandlerUtils.returnPage(response, "success.html", outputParams);
        } else {
            redirectUrl += "/" + PROVIDER_NAME + "/" + configuration.getInstanceProperty("domain")
                    + httpHandlerUtils.getLoginToken(request, jsonResponse, relayState);
            logger.debug("Redirecting to {}", redirectUrl);
            response.sendRedirect(redirectUrl);
        }
     }

    /**
     * Returns a map with a "result" string plus either FIELD_DATA/FIELD_RESPONSE or a "message".
     * An existing user keeps their record unless the password data cannot be decrypted or a new
     * password is requested; either case triggers a rewrite and save. An unknown user is created
     * with generated passwords and a display name, which requires the tree key.
     */
    private Map<String, Object> getUser(String username, boolean newPassword, Map<String, String> samlAttributes) {
        Optional<UserDTO> user = userDAO.get(username);
        Map<String, Object> result = new HashMap<>();
        logger.debug("getUser: User {} is {}in the local DB", username, user.isPresent()?"":"not ");
        if (user.isPresent()) {
            UserDTO userDTO = user.get();
            result.put(FIELD_DATA, userDTO);
            result.put("result", "success");
            // If the data cannot be decrypted, fresh data is generated with password and
            // new_password set to the same value. If a new password is requested, only
            // new_password is generated and the current password is kept until a later commit.
            JSONObject decryptedPasswordJson = decryptUserPasswordData(userDTO);
            if (decryptedPasswordJson == null || newPassword) {
                // bad or old data encryption, encrypt using a new password
                if (decryptedPasswordJson == null) {
                    decryptedPasswordJson = new JSONObject();
                    decryptedPasswordJson = makeNewPassword(PASSWORD, decryptedPasswordJson);
                    decryptedPasswordJson.put(NEW_PASSWORD, decryptedPasswordJson.get(PASSWORD));
                } else {
                    decryptedPasswordJson = makeNewPassword(NEW_PASSWORD, decryptedPasswordJson);
                }

                // The rebuilt record keeps the stored revision, and its data is the password JSON
                // encrypted with the SSO key and encoded as unpadded base64url.
                userDTO = new UserDTO(
                        username
                        , userDTO.getRevision()
                        , Base64.getUrlEncoder().withoutPadding().encodeToString(getSsoKeyEncrypter().encryptString(decryptedPasswordJson.toString()))
                );
                JSONObject saveResult = saveUserData.save(userDTO);
                // On a failed save, the failed result and the save response are returned while
                // FIELD_DATA still holds the previous DTO. handle checks the result first, so it
                // reports the failure rather than using that DTO.
                if (!"success".equals(saveResult.optString("result"))) {
                    // this is a failure
                    result.put("result", saveResult.optString("result"));
                    result.put(FIELD_RESPONSE, saveResult);
                    return result;
                }
                // Only after a successful save does the returned DTO become the rewritten one.
                result.put(FIELD_DATA, userDTO);
            }
            return result;
        }
        // A tree key encrypter is built per call, and only when a tree key is configured; it seals
        // the new user's display name.
        BCStrongEncrypter treeKeyEncrypter = configuration.getTreeKey().isPresent()
                ? new BCStrongEncrypter(configuration.getTreeKey().get())
                : null;
        JSONObject passwordInfo = new JSONObject();
        passwordInfo = makeNewPassword(PASSWORD, passwordInfo);
        // When a new password is requested for a new user, new_password is set to the same value
        // as password, so there is nothing different waiting to be committed.
        if (newPassword) passwordInfo.put(NEW_PASSWORD, passwordInfo.get(PASSWORD));

        String passwordData = Base64.getUrlEncoder().withoutPadding().encodeToString(getSsoKeyEncrypter().encryptString(passwordInfo.toString()));
        String firstName = samlAttributes.get(configuration.getSharedProperty("map_first_name"));
        String lastName = samlAttributes.get(configuration.getSharedProperty("map_last_name"));
        // The display name joins whichever of the first and last names are present. For example,
        // first "Ann" with no last name gives "Ann ", which trims to "Ann", and neither name gives
        // "".
        JSONObject displayName = new JSONObject()
                .put("displayname", ((firstName == null?"":firstName + " ") + (lastName == null?"":lastName)).trim());
        if (treeKeyEncrypter != null) {
            // The password data is sealed with the SSO key while the display name is sealed with
            // the tree key, and both are stored as unpadded base64url.
            String userData = Base64.getUrlEncoder().withoutPadding().encodeToString(treeKeyEncrypter.encryptString(displayName.toString()));
            UserDTO userDTO = new UserDTO(username, passwordData, userData);
            result.put(FIELD_DATA, userDTO);
            JSONObject saveResult = saveUserData.save(userDTO);
            // The result for a new user is exactly what the save returned, and the DTO is placed
            // in the map whatever that result is.
            result.put("result", saveResult.optString("result"));
            result.put(FIELD_RESPONSE, saveResult);
        } else {
            // Without a tree key, nothing is saved and no save response is attached, so handle
            // appends this message to its error text.
            result.put("result", FAILED);
            result.put("message", "Tree Key unavailable");
        }
        return result;
    }

    /**
     * Returns {"result": true} when the password is committed, when there is nothing to commit, or
     * when the record holds no decryptable password data. It returns false with an "error" only
     * when the user is missing or the save fails.
     */
    private JSONObject commitPassword(String email) {
        Optional<UserDTO> user = userDAO.get(email);
        JSONObject result = new JSONObject();
        result.put("result", true);
        logger.debug("CommitPassword: User {} is present? {}", email, user.isPresent());
        if (user.isEmpty()) {
            result.put("result", false);
            result.put("error", "Attempted to commit a password for a user (" + email+") who does not exist in SSO Connect");
            return result;
        }
        JSONObject data = decryptUserPasswordData(user.get());
        if (data != null) {
            String newPassword = data.optString(NEW_PASSWORD);
            // A blank new_password means an earlier commit already moved it into place, so
            // repeating the commit is a no-op.
            if (StringUtils.isBlank(newPassword)) {
                logger.debug("Password already committed for: {}", email);
                return result;
            }

            UserDTO oldUser = user.get();
            // The pending value replaces password and its field is removed. The record is saved
            // under the same revision, re-encrypted with the SSO key.
            data.remove(NEW_PASSWORD);
            data.put(PASSWORD, newPassword);
            UserDTO newUser = new UserDTO(email, oldUser.getRevision(),
                    Base64.getUrlEncoder().withoutPadding().encodeToString(getSsoKeyEncrypter().encryptString(data.toString()))
            );
            JSONObject saveResult = saveUserData.save(newUser);
            if ("success".equals(saveResult.optString("result"))) {
                logger.debug("Committed password for: {}", email);
                return result;
            }
            logger.error("Failed to commit password update for user {}", email);
            result.put("result", false);
            result.put("error", "Unable to remotely commit new Keeper password for (" + email + ")");
        } else {
            logger.debug("Attempted to commit password for {} but the record has no password info.", email);
        }
        return result;
    }

    /**
     * Stores the output of BCEncryptionUtil.generateKey, encoded as unpadded base64url, under the
     * given field. JSONObject.put returns the same object, so callers receive their own instance
     * back.
     */
    private JSONObject makeNewPassword(String field, JSONObject dataObject) {
        return dataObject.put(field,
                Base64.getUrlEncoder().withoutPadding().encodeToString(BCEncryptionUtil.generateKey())
        );
    }

    /**
     * Returns null for blank data and for any failure while decoding, decrypting or parsing.
     * Because the catch is broad, a missing SSO key (IllegalStateException from
     * getSsoKeyEncrypter) also ends up as null here rather than propagating.
     */
    private JSONObject decryptUserPasswordData(UserDTO userDTO)  {
        if (!StringUtils.isBlank(userDTO.getData())) {
            try {
                return new JSONObject(
                    getSsoKeyEncrypter()
                            .decryptToString(Base64.getUrlDecoder().decode(userDTO.getData()))
                );
            } catch (Exception e) {
                logger.error("error decrypting user password: ", e);
            }
        }
        return null;
    }

    /**
     * Builds the encrypter on first use and caches it. With no SSO key configured, the call throws
     * IllegalStateException; this reaches callers of the encrypt paths, while
     * decryptUserPasswordData swallows it.
     */
    private BCStrongEncrypter getSsoKeyEncrypter() {
        if (ssoKeyEncrypter != null )
            return ssoKeyEncrypter;
        if (configuration.getSSOKey().isEmpty()) {
            throw new IllegalStateException("no sso key is present to create the encrypter for the " + getClass().getSimpleName());
        }
        ssoKeyEncrypter = new BCStrongEncrypter(configuration.getSSOKey().get());
        return ssoKeyEncrypter;
    }

}
