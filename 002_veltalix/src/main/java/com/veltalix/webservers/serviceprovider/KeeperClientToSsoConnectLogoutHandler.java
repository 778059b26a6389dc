/*
 * Handles a client's single-logout request and ends it with a redirect, an auto-post page or a
 * JSON error. `handle` chooses the POST or redirect binding from the configured preference and the
 * IdP's SLO URLs. It rebuilds the relay state, works out where the user lands afterwards, and
 * short-circuits Google, app and no-SLO cases. Otherwise it decodes the optional session id to get
 * the NameID and SessionIndex. `getLogoutRequest` builds the SAML LogoutRequest, has `SSLUtils`
 * serialize it (signing when configured), records it in the response tracker and returns the
 * encoded message that `handle` sends.
 */
package com.veltalix.webservers.serviceprovider;

import com.google.inject.Inject;
import com.veltalix.sso.SamlResponseTracker;
import com.veltalix.typesafety.IDPType;
import com.veltalix.util.SamlResponseUtil;
import com.veltalix.webservers.config.Configuration;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.json.JSONObject;
import org.opensaml.core.xml.XMLObjectBuilderFactory;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.NameIDType;
import org.opensaml.saml.saml2.core.SessionIndex;
import org.opensaml.saml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml.saml2.core.impl.LogoutRequestBuilder;
import org.opensaml.saml.saml2.core.impl.NameIDBuilder;
import org.opensaml.saml.saml2.core.impl.SessionIndexBuilder;
import org.opensaml.xmlsec.signature.support.SignatureException;

public class KeeperClientToSsoConnectLogoutHandler extends AbstractHandler {
	
	private static final Logger logger = LogManager.getLogger(KeeperClientToSsoConnectLogoutHandler.class);
	/**
	 * Static map shared by every instance; each construction puts the same five keys, and
	 * `makeRelayState` reads it to decide which request parameters go into the relay state.
	 */
	private static final Map<String, Boolean> acceptedParams = new HashMap<>();
	private final IdentityProviderMetaData identityProviderMetaData;
	private final SsoConnectMetaData ssoConnectMetaData;
	private final HttpHandlerUtils httpHandlerUtils;
	private final IDPType idpType;
	private final Configuration configuration;
	private final SamlResponseTracker samlResponseTracker;

	private final SSLUtils sslUtils;

	@Inject
	public KeeperClientToSsoConnectLogoutHandler(IdentityProviderMetaData identityProviderMetadata,
			SsoConnectMetaData ssoConnectMetaData, HttpHandlerUtils httpHandlerUtils, IDPType idpType,
			Configuration configuration, SamlResponseTracker samlResponseTracker, SSLUtils sslUtils) {
		acceptedParams.put("embedded", false);
		acceptedParams.put("json", false);
		acceptedParams.put("source", true);
		acceptedParams.put("key", true);
		acceptedParams.put("dest", true);
		identityProviderMetaData = identityProviderMetadata;
		this.ssoConnectMetaData = ssoConnectMetaData;
		this.httpHandlerUtils = httpHandlerUtils;
		this.idpType = idpType;
		this.configuration = configuration;
		this.samlResponseTracker = samlResponseTracker;
		this.sslUtils = sslUtils;
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		if(logger.isDebugEnabled()) {
			logger.debug("HTTP Request: {}/{}?{}", request.getLocalName(), request.getContextPath(), request.getQueryString());
		}
		// Worked cases: preference "post" with no POST URL switches to redirect, even if the
		// redirect URL is blank too. Preference "redirect" with a redirect URL uses redirect. Any
		// other preference value keeps POST.
		String sloEndpointPreference = configuration.getSloEndpointPreference();
		boolean canUsePost = !StringUtils.isBlank(identityProviderMetaData.getPostSloUrl());
		boolean canUseRedirect = !StringUtils.isBlank(identityProviderMetaData.getRedirectSloUrl());
		boolean usePost = true;
		
		// use redirect if post is preferred but unavailable, or redirect is preferred and available
		if(sloEndpointPreference.equalsIgnoreCase("post") && !canUsePost
				|| sloEndpointPreference.equalsIgnoreCase("redirect") && canUseRedirect) {
			usePost = false;
		}

		// The relay state string is parsed back into a map, so "dest" is read from exactly what
		// will be sent to the IdP.
		String relayState = httpHandlerUtils.makeRelayState(baseRequest, acceptedParams);
		Map<String, String> relayStateObj = httpHandlerUtils.parseRelayState(relayState);
		String[] usernames = request.getParameterValues("username");
		// Only the first username value is used; with none, the username is the empty string.
		String username = (usernames != null && usernames.length > 0 ? usernames[0] : "");
		// The request is marked handled before any work, so the error path below still owns the
		// response.
		baseRequest.setHandled(true);

		try {
			String defaultDestination = "vault";

			String destination = relayStateObj.get("dest");
			if (destination == null) {
				destination = defaultDestination;
			}

			String redirectUrl = "";
			boolean redirectingToApp = false;
			if ( destination.startsWith("app") ) {

				String[] parts = destination.split("\\.");

				if ( parts.length >= 2 && isUriScheme(parts[1]) ) {
					destination = parts[1];
				} else {
					destination = "veltalix";
				}
				redirectUrl = destination + "://";
				redirectingToApp = true;
			} else {
				// Any destination not starting with "app" ends at this server's static logged-out
				// page.
				redirectUrl = ssoConnectMetaData.getSsoConnectBaseUrl() + "/static/loggedout.html";
			}
			
			// For a Google IdP, app destinations get a direct redirect and no SAML logout.
			// Google-hosted SSO chains a Google logout to an App Engine logout and then to
			// `redirectUrl`. Other hosts fall through to the normal path.
			if ( idpType == IDPType.google ) {
				if ( redirectingToApp ) {
					response.sendRedirect(redirectUrl);
					return;
				}
				URIBuilder uri = new URIBuilder(identityProviderMetaData.getRedirectSsoUrl());
				URI ssoUri = uri.build();
				// Google-hosted login: log out through Google's logout endpoint.
				if ( "accounts.google.com".equalsIgnoreCase(ssoUri.getHost()) ) {
					URI googleLogoutUri = new URIBuilder()
							.setScheme("https")
							.setHost("accounts.google.com")
							.setPath("/Logout")
							.setParameter("continue", "https://appengine.google.com/_ah/logout?continue=" + redirectUrl)
							.build();
					response.setHeader("Location", googleLogoutUri.toASCIIString());
					response.setStatus(303);
					return;					
				}
			}

			// With no SLO endpoint at all, the user is sent back to the Referer, or to
			// `redirectUrl` when no Referer is present.
			if (!canUsePost && !canUseRedirect) {
				String destinationURL = request.getHeader("Referer");
				if (destinationURL == null) {
					destinationURL = redirectUrl;
				}
				response.setHeader("Location", destinationURL);
				response.setStatus(303);
				return;
			}

			// Only logs; the logout continues and may produce a request without a NameID.
			if (request.getParameter("session_id") == null && StringUtils.isBlank(username)) {
				logger.debug("No username or sessionId supplied in logout request.");
			}

			JSONObject sessionId = null;
			// `session_id` is expected to be base64 JSON. A missing or undecodable value becomes
			// an empty object, so the logout still proceeds using the username.
			if (request.getParameter("session_id") == null) {
				logger.debug("SSO Logout: no session id supplied for user {} from client:", username);
				sessionId = new JSONObject();
			} else {
				try {
					sessionId = new JSONObject(new String(httpHandlerUtils.decodeBase64(request.getParameter("session_id").getBytes(StandardCharsets.UTF_8))));
				} catch (Exception ex) {
					logger.error("Invalid session id for user {} from client: {}", username, ex.getMessage(), ex);
					sessionId = new JSONObject();
				}
			}

			// `optString` returns "" for a missing key, so a blank NameID falls back to the
			// supplied username.
			String nameId = sessionId.optString("SAML.NameID");
			String userid = StringUtils.isBlank(nameId) ? username : nameId;

			// The deflate flag is true exactly when the redirect binding was chosen.
			String logoutRequest = getLogoutRequest(!usePost, userid,
				sessionId.optString("SAML.SessionIndex"), relayState);

			switch (idpType) {
			// Azure gets a bare 303 to the redirect SLO URL, with no SAMLRequest or RelayState
			// parameters attached.
			case azure:
				// Don't do anything more. Send them to AzureAD to log out.
				URIBuilder uri = new URIBuilder(identityProviderMetaData.getRedirectSloUrl());
				response.setHeader("Location", uri.build().toASCIIString());
				response.setStatus(303);
				return;
			default:
				// POST binding renders redirect.html with the POST SLO URL, the encoded request
				// and the relay state.
				if (usePost) {
					Map<String, Object> outputParams = new HashMap<String, Object>();
					outputParams.put("sso_url", identityProviderMetaData.getPostSloUrl());
					outputParams.put("saml_request", logoutRequest);
					outputParams.put("relay_state", relayState);
					httpHandlerUtils.returnPage(response, "redirect.html", outputParams);
					return;
				}
				// Redirect binding adds SAMLRequest and RelayState as query parameters and answers
				// with 303.
				URIBuilder sloUri = new URIBuilder(identityProviderMetaData.getRedirectSloUrl());
				sloUri.addParameter("SAMLRequest", logoutRequest);
				sloUri.addParameter("RelayState", relayState);
				response.setHeader("Location", sloUri.build().toASCIIString());
				response.setStatus(303);
				break;

			}
		} catch (Exception ex) {
			// Any failure after the response was marked handled is reported as a JSON
			// internal_error carrying the exception message.
			logger.error("Error during SAML Logout: {}", ex.getMessage(), ex);
			httpHandlerUtils.respond(response, new JSONObject()
					.put("result_code", "internal_error")
					.put("message", ex.getMessage()));
		}
	}

	/**
	 * Accepts a letter followed by letters, digits, '+' or '-'. For example "myapp2" passes and
	 * "2app" fails; a dot cannot appear because the caller splits on dots.
	 */
	private static boolean isUriScheme(String value) {
		return value != null && value.matches("[A-Za-z][A-Za-z0-9+\\-]*");
	}

	/**
	 * Builds the LogoutRequest for the chosen binding. Its Destination is the redirect SLO URL
	 * when deflating and the POST SLO URL otherwise. The Issuer is the base URL plus
	 * "/sso-connect" in entity format. NameID and SessionIndex are added only when non-blank.
	 */
	private String getLogoutRequest(boolean deflate, String userId, String sessionIndex, String relayState)
			throws MarshallingException, SignatureException, IOException {
		
		XMLObjectBuilderFactory factory = XMLObjectProviderRegistrySupport.getBuilderFactory();
		LogoutRequestBuilder builder = (LogoutRequestBuilder) factory.getBuilder(LogoutRequest.DEFAULT_ELEMENT_NAME);

		LogoutRequest logoutRequest = builder.buildObject();
		// The random UUID makes every request ID unique. The fixed letter prefix keeps the ID from
		// starting with a digit, which an XML ID value may not do.
		logoutRequest.setID("Keeper" + UUID.randomUUID());
		logoutRequest.setIssueInstant(Instant.now());
		logoutRequest.setDestination(deflate ? identityProviderMetaData.getRedirectSloUrl() : identityProviderMetaData.getPostSloUrl());

		IssuerBuilder issuerBuilder = (IssuerBuilder) factory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
		Issuer issuer = issuerBuilder.buildObject();
		issuer.setValue(ssoConnectMetaData.getSsoConnectBaseUrl() + "/sso-connect");
		issuer.setFormat(NameIDType.ENTITY);
		logoutRequest.setIssuer(issuer);
		
		
		if (!StringUtils.isBlank(userId)) {
			NameIDBuilder nameIdBuilder = (NameIDBuilder) factory.getBuilder(NameID.DEFAULT_ELEMENT_NAME);			

			NameID nameId = nameIdBuilder.buildObject();
			nameId.setFormat(identityProviderMetaData.resolveNameIdFormat());
			nameId.setValue(userId);
			logoutRequest.setNameID(nameId);
		}
		if (!StringUtils.isBlank(sessionIndex)) {
			SessionIndexBuilder sessionIndexBuilder = (SessionIndexBuilder) factory
					.getBuilder(SessionIndex.DEFAULT_ELEMENT_NAME);
			SessionIndex sessionIndexElement = sessionIndexBuilder.buildObject();
			sessionIndexElement.setValue(sessionIndex);
			logoutRequest.getSessionIndexes().add(sessionIndexElement);
		}

		// Serialization happens before pretty-printing, so any signature added by `getMessageXML`
		// is also in the copy recorded below.
		String messageXML = sslUtils.getMessageXML(factory, logoutRequest);

		String formattedXML = SamlResponseUtil.prettyPrintXML(logoutRequest);
		// If pretty-printing yields null, the tracker gets the raw serialized XML instead.
		if ( formattedXML == null ) {
			formattedXML = messageXML;
		}
		samlResponseTracker.addMessage("Request", "IDP logout", null, issuer.getValue(), logoutRequest.getIssueInstant(), logoutRequest.getSignature() != null, true, true, true, "Requested SSO Logout via IDP", null, httpHandlerUtils.parseRelayState(relayState), formattedXML);
		// The deflate flag passes through, so the encoding matches the binding chosen in `handle`.
		return SamlResponseUtil.encodeResponse(messageXML, deflate);
	}

}
