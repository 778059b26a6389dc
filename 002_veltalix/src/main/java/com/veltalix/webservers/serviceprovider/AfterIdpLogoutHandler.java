/*
 * Handles the identity provider's redirect back after a single logout: it reads the relay state,
 * works out where the user goes next, then decodes, parses, status-checks and validates the
 * SAMLResponse parameter in that order. Each stage that fails records the message with
 * SamlResponseTracker, fills outputParams with the shared error fields, and then either redirects
 * to an app scheme carrying an error token or renders success.html before returning. Only a
 * response that parses, reports a success status and passes validation with a signed result
 * reaches the final tracker record. It then gets the JSON, embedded page or redirect reply.
 */
package com.veltalix.webservers.serviceprovider;

import com.google.inject.Inject;
import com.veltalix.sso.SamlResponseTracker;
import com.veltalix.sso.api.APIHost;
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

import javax.xml.bind.ValidationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.json.JSONObject;
import org.opensaml.saml.common.SAMLException;
import org.opensaml.saml.saml2.core.StatusResponseType;
import org.opensaml.xmlsec.signature.support.SignatureException;

public class AfterIdpLogoutHandler extends AbstractHandler {

    private static final Logger logger = LogManager.getLogger(AfterIdpLogoutHandler.class);
    private final HttpHandlerUtils httpHandlerUtils;
    private final APIHost apiHost;
    private final Configuration configuration;
    private final String myEndpoint, myEntityId;
    private final IdentityProviderMetaData samlMetadata;
    private final SamlResponseTracker samlResponseTracker;
    private final SSLUtils samlUtils;
    private final SamlResponseUtil samlRespUtil;

    /**
     * Guice supplies every collaborator; SsoConnectMetaData is read only here to fix the two URLs
     * and is not kept as a field.
     */
    @Inject
    public AfterIdpLogoutHandler(HttpHandlerUtils httpHandlerUtils,
                                 IdentityProviderMetaData samlMetadata,
                                 SsoConnectMetaData ssoConnectMetaData,
                                 APIHost apiHost,
                                 Configuration configuration,
                                 SamlResponseTracker samlResponseTracker,
                                 SSLUtils samlUtils,
                                 SamlResponseUtil samlResponseUtil
    ) {
        this.httpHandlerUtils = httpHandlerUtils;
        this.apiHost = apiHost;
        this.configuration = configuration;
        this.samlMetadata = samlMetadata;
        this.samlResponseTracker = samlResponseTracker;
        this.samlUtils = samlUtils;
        samlRespUtil = samlResponseUtil;
        // The logout endpoint is the base URL plus the logout context. The entity id is the base
        // URL plus "/sso-connect", as published in the metadata. Both are checked during validation.
        this.myEndpoint = ssoConnectMetaData.getSsoConnectBaseUrl() + ssoConnectMetaData.getIdpLogoutContext();
        this.myEntityId = ssoConnectMetaData.getSsoConnectBaseUrl() + "/sso-connect";
    }

    @Override
    public void handle(String target,
                       Request baseRequest,
                       HttpServletRequest request,
                       HttpServletResponse response) throws IOException, ServletException {

        // The stage flags are passed into each tracker record so it shows how far processing got;
        // alwaysRedirect makes every outcome, errors included, a redirect instead of a rendered
        // page.
        boolean samlSuccess = true, isParsed = false, isValidated = false, alwaysRedirect = false;
        JSONObject jsonResponse = null;
        String username = null, messageXML = null;
        Map<String,String> samlAttributes = new HashMap<>();
        // parseRelayState returns an empty map when RelayState is absent, so the later get and
        // containsKey calls never work on null.
        Map<String, String> relayState = httpHandlerUtils.parseRelayState(request.getParameter(HttpHandlerUtils.RELAY_STATE));
        Map<String, Object> outputParams = new HashMap<>();
        // The request is marked handled before any early return, so Jetty passes it to no further
        // handler whichever path is taken.
        baseRequest.setHandled(true);
        StatusResponseType samlResponse;

        if (logger.isDebugEnabled()) {
            logger.debug("Logout Response from IDP: parameters = {}",
                    SamlResponseUtil.listEnumeration(request.getParameterNames(), request::getParameter));
        }
        // Every template rendered below receives the API host as an https origin under "domain".
        outputParams.put("domain", "https://" + apiHost.getApiHost());
        String defaultDestination = "vault";
        String destination = relayState.get("dest");
        if (destination == null)
            destination = defaultDestination;
        // Sanitizing replaces any value outside the allowed destination set with "vault", so the
        // branches below only ever see listed destinations.
        destination = httpHandlerUtils.sanitizeParameterValue("dest", destination);
        String redirectUrl = "";
        if (destination.startsWith("app")) {
            String[] parts = destination.split("\\.");
            if (parts.length >= 2) {
                destination = parts[1];
            } else {
                destination = "veltalix";
            }
            redirectUrl = destination + "://";
            alwaysRedirect = true;
        } else {
            redirectUrl = "https://" + apiHost.getApiHost() + "/" + destination;
        }
        // With no response nothing can be parsed, so the tracker gets no issuer or issue instant
        // and all four stage flags are false.
        if (request.getParameter("SAMLResponse") == null) {
            samlResponseTracker.addMessage("Response", "logout", username, null, null,
                    false, false, false, false,
                    "The IDP did not send a SAML Response", null, relayState, messageXML);
            outputParams.putAll(SamlResponseUtil.ERROR_RESPONSE_PARAMS);
            outputParams.put("errorMessage", "The IdP did not send a SAML Response as expected.");
            outputParams.put("userInstructions", "Please forward the above message to your network administrator.");
            if (alwaysRedirect) {
                // The token is appended right after the scheme, giving for example
                // "<name>:///error_token/<unpadded Base64url JSON>".
                redirectUrl += httpHandlerUtils.getErrorToken(outputParams);
                response.sendRedirect(redirectUrl);
            }
            else {
                httpHandlerUtils.returnPage(response, "success.html", outputParams);
            }
            return;
        }

        try {
            // The raw XML is decoded first with the MIME decoder, which tolerates line breaks, so
            // a later parse failure can still record what was received; the pretty-printed form
            // replaces it only when formatting returns non-null.
            messageXML = new String(Base64.getMimeDecoder().decode(request.getParameter("SAMLResponse")), StandardCharsets.UTF_8);
            samlResponse = samlRespUtil.parseSamlResponse(request.getParameter("SAMLResponse"), true);
            String formattedXML = SamlResponseUtil.prettyPrintXML(samlResponse);
            if (formattedXML != null) messageXML = formattedXML;
        } catch (SAMLException | IllegalArgumentException ex) {
            String errMessage = "Unable to parse the SAML Response from the IDP";
            logger.error(errMessage, ex);
            samlResponseTracker.addMessage("Response", "logout", username, null, null,
                    false, false, false, false,
                    errMessage, null, relayState, messageXML);
            outputParams.putAll(SamlResponseUtil.ERROR_RESPONSE_PARAMS);
            outputParams.put("errorMessage", "We are unable to parse the SAML Response from the IDP: " + ex.getMessage());
            outputParams.put("userInstructions", "Please ask your network administrator to look at the messages in the SSO Connect SAML debugger.");
            if (alwaysRedirect) {
                redirectUrl += httpHandlerUtils.getErrorToken(outputParams);
                response.sendRedirect(redirectUrl);
            }
            else {
                httpHandlerUtils.returnPage(response, "success.html", outputParams);
            }
            return;
        }
        isParsed = true;

        // A non-success status stops processing before any signature check; the record marks the
        // response as parsed but neither validated nor successful.
        JSONObject statusInfo = SamlResponseUtil.getStatus(samlResponse);
        String resultCode = statusInfo.getString(HttpHandlerUtils.RS_RESULT_CODE);
        if (!SamlStatusCodeInfo.isSuccessResultCode(resultCode)) {
            samlSuccess = false;
            String errMessage = "SAML Response unsuccessful: " + statusInfo.getString(HttpHandlerUtils.MESSAGE);
            logger.error(errMessage);
            samlResponseTracker.addMessage("Response", "logout", username, samlResponse.getIssuer().getValue(),
                    samlResponse.getIssueInstant(),
                    false, true, false, false,
                    errMessage, null, relayState, messageXML);
            outputParams.put(HttpHandlerUtils.RESULT, HttpHandlerUtils.FAIL);
            outputParams.put(HttpHandlerUtils.RS_RESULT_CODE, resultCode);
            outputParams.put(HttpHandlerUtils.MESSAGE, errMessage);
            outputParams.put("command", "sso_logout");
            // provider_name is added only when the instance property "domain" is configured.
            if (configuration.getInstanceProperty("domain") != null) {
                outputParams.put("provider_name", configuration.getInstanceProperty("domain"));
            }
            outputParams.putAll(SamlResponseUtil.ERROR_RESPONSE_PARAMS);
            outputParams.put("errorMessage", errMessage);
            // The exact message "Invalid user session" gets retry advice; every other failure
            // message is to be forwarded to an administrator.
            outputParams.put("userInstructions", (statusInfo.getString(HttpHandlerUtils.MESSAGE).equals("Invalid user session") ?
                    "Please try again or ask your network administrator to look into the problem." : "Please forward the above message to your network administrator."));
            if (alwaysRedirect) {
                redirectUrl += httpHandlerUtils.getErrorToken(outputParams);
                response.sendRedirect(redirectUrl);
            }
            else {
                httpHandlerUtils.returnPage(response, "success.html", outputParams);
            }
            return;
        }
        // The logout response must be valid and signed
        if (samlSuccess) {
            // Built before validation because it is the body of the json reply and the token of
            // the embedded reply once validation passes.
            jsonResponse = new JSONObject().put("command", "sso_logout").put(HttpHandlerUtils.RESULT, HttpHandlerUtils.SUCCESS);

            try {
                // Validation is given the IdP metadata, this service's entity id and logout
                // endpoint, and returns attributes that include "responseSigned" as a string.
                samlAttributes = SamlResponseUtil.getSamlAttributesAndValidateSamlResponse(samlResponse, samlMetadata, myEntityId, myEndpoint, samlUtils);
                // A missing "responseSigned" entry parses as false, so a response without a signed
                // marker is rejected with the response_not_signed message even when the call above
                // did not throw.
                if (!Boolean.parseBoolean(samlAttributes.get("responseSigned"))) {
                    throw new ValidationException(SamlStatusCodeInfo.getMessage("response_not_signed"));
                }
                isValidated = true;
            } catch (ValidationException | SignatureException ex) {
                String errMessage = "SAML validation error: " + ex.getMessage();
                logger.error(errMessage);
                // If validation threw, samlAttributes is still the empty initial map, so the
                // signed flag is recorded as false.
                samlResponseTracker.addMessage("Response", "logout", username, samlResponse.getIssuer().getValue(),
                        samlResponse.getIssueInstant(),
                        Boolean.parseBoolean(samlAttributes.get("responseSigned")),
                        isParsed, false, false,
                        errMessage, samlAttributes, relayState, messageXML);
                outputParams.putAll(SamlResponseUtil.ERROR_RESPONSE_PARAMS);
                outputParams.put("errorMessage", errMessage);
                outputParams.put("userInstructions", "Please correct the error or forward this message to your network administrator.");
                if (alwaysRedirect) {
                    redirectUrl += httpHandlerUtils.getErrorToken(outputParams);
                    response.sendRedirect(redirectUrl);
                }
                else {
                    httpHandlerUtils.returnPage(response, "success.html", outputParams);
                }
                return;
            }
        }

        // The success record uses the action "logout from IDP" and stores the status message
        // together with all collected attributes.
        samlResponseTracker.addMessage("Response", "logout from IDP",  username, samlResponse.getIssuer().getValue(),
                samlResponse.getIssueInstant(),
                Boolean.parseBoolean(samlAttributes.get("responseSigned")),
                isParsed, isValidated, samlSuccess,
                statusInfo.getString(HttpHandlerUtils.MESSAGE), samlAttributes, relayState, messageXML);

        // Answer as JSON, as an embedded page, or by redirecting to the destination
        if (relayState.containsKey("json")) {
            // The json flag takes precedence over embedded, and both are tested by key presence
            // only, so a bare "json" entry in the relay state is enough.
            httpHandlerUtils.respond(response, jsonResponse);
        }
        else if (relayState.containsKey("embedded")) {
            // The embedded page receives the JSON result as its token and doClose set to true.
            outputParams.put("token", jsonResponse.toString());
            outputParams.put("doClose", true);
            httpHandlerUtils.returnPage(response, "success.html", outputParams);
        }
        else {
            logger.debug("Redirecting to {}", redirectUrl);
            response.sendRedirect(redirectUrl);
        }
    }

}
