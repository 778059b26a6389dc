/*
 * Answers a client login request by sending the browser to the identity provider with a SAML
 * AuthnRequest. handle builds a relay state from the allowed request parameters and picks the POST
 * or redirect binding from the configured preference and the URLs in IdentityProviderMetaData. It
 * then either returns the redirect.html page filled with the SSO URL, relay state and request, or
 * sends a 303 redirect. getAuthnRequest builds the request, records it with SamlResponseTracker
 * and encodes it, deflating only on the redirect path.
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
import java.time.Instant;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.utils.URIBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.StringUtil;
import org.opensaml.core.xml.XMLObjectBuilderFactory;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameIDPolicy;
import org.opensaml.saml.saml2.core.impl.AuthnRequestBuilder;
import org.opensaml.saml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml.saml2.core.impl.NameIDPolicyBuilder;
import org.opensaml.xmlsec.signature.support.SignatureException;

public class KeeperClientToSsoConnectLoginHandler extends AbstractHandler {

  public static final String DEFAULT_DESTINATION = "vault";

  private static final Logger logger =
          LogManager.getLogger(
                  KeeperClientToSsoConnectLoginHandler.class);
  /**
   * Parameter names passed to makeRelayState for building the relay state; the map is static, and
   * each constructor call puts the same five entries again.
   */
  private final static Map<String, Boolean> acceptedParams =
          new HashMap<String, Boolean>();

  final private Configuration configuration;
  final private HttpHandlerUtils httpHandlerUtils;
  final private IdentityProviderMetaData identityProviderMetaData;
  final private SsoConnectMetaData ssoConnectMetaData;
  final private IDPType idpType;
  final private SamlResponseTracker samlResponseTracker;
  final private SSLUtils sslUtils;

  @Inject
  public KeeperClientToSsoConnectLoginHandler(
      IdentityProviderMetaData identityProviderMetaData,
      HttpHandlerUtils httpHandlerUtils,
      SsoConnectMetaData ssoConnectMetaData,
      IDPType idpType,
      Configuration configuration,
      SamlResponseTracker samlResponseTracker,
      SSLUtils sslUtils) {
    acceptedParams.put("action", true);
    acceptedParams.put("embedded", false);
    acceptedParams.put("json", false);
    acceptedParams.put("key", true);
    acceptedParams.put("dest", true);

    this.identityProviderMetaData = identityProviderMetaData;
    this.httpHandlerUtils = httpHandlerUtils;
    this.ssoConnectMetaData = ssoConnectMetaData;
    this.idpType = idpType;
    this.configuration = configuration;
    this.samlResponseTracker = samlResponseTracker;
    this.sslUtils = sslUtils;
  }

  @Override
  public void handle(String target, Request baseRequest, HttpServletRequest request,
                     HttpServletResponse response) throws IOException, ServletException {

    String relayState = httpHandlerUtils.makeRelayState(baseRequest, acceptedParams);
    try {
      // Send the user to the IdP login page with the SAMLRequest,
      // either through a POST form or a redirect
      String ssoEndpointPreference = configuration.getSsoEndpointPreference();
      boolean usePost = true;
      // POST is the default. Redirect is chosen only when POST is preferred but no POST URL
      // exists, or when redirect is preferred and a redirect URL exists. For example, preference
      // "redirect" with a blank redirect URL still uses POST, and any other preference value also
      // uses POST.
      if (ssoEndpointPreference.equalsIgnoreCase("post") &&
              StringUtil.isBlank(identityProviderMetaData.getPostSsoUrl())
              ||
              ssoEndpointPreference.equalsIgnoreCase("redirect") &&
                      !StringUtil.isBlank(identityProviderMetaData.getRedirectSsoUrl())) {
        usePost = false;
      }
      if (logger.isDebugEnabled()) {
        // Lists every incoming parameter and the chosen binding; built only when debug logging is
        // on.
        Enumeration<String> params = baseRequest.getParameterNames();
        StringBuilder sb = new StringBuilder();
        while (params.hasMoreElements()) {
          String name = params.nextElement();
          sb.append(name).append("=").append(request.getParameter(name)).append(", ");
        }
        sb.append("sso endpoint = ").append(usePost ? "post" : "redirect");
        logger.debug("login parameters:{}", sb.toString());
      }
      if (usePost) {
        final Map<String, Object> outputParams = new HashMap<>();
        outputParams.put("sso_url", identityProviderMetaData.getPostSsoUrl());
        outputParams.put("relay_state", relayState);
        logger.debug("parameters for the redirect.html not including saml_request: {}",
                outputParams);
        // Added after the debug log so the encoded request is not written to it; on POST the
        // request is encoded without deflating.
        outputParams.put("saml_request", getAuthnRequest(
                "true".equals(request.getParameter("relogin")),
                false,
                relayState,
                identityProviderMetaData.getPostSsoUrl()));
        baseRequest.setHandled(true);
        httpHandlerUtils.returnPage(response, "redirect.html", outputParams);
        return;
      }
    } catch (Exception ex) {
      // Any failure, including one while building the POST page, falls through to the redirect
      // binding below.
      logger.error("Error processing login: {}", ex.getMessage(), ex);
    }
    baseRequest.setHandled(true);
    redirectToIdp(response, relayState, "true".equals(request.getParameter("relogin")));
  }

  private void redirectToIdp(HttpServletResponse response, String relayState, boolean relogin) {
    // The request is deflated for every IdP type except onelogin.
    boolean deflate = (idpType != IDPType.onelogin);

    String url;
    try {
      URI uri = new URIBuilder(identityProviderMetaData.getRedirectSsoUrl())
              .addParameter(IdentityProviderMetaData.SAML_REQUEST, getAuthnRequest(relogin, deflate, relayState, identityProviderMetaData.getRedirectSsoUrl()))
              .addParameter("RelayState", relayState)
              .build();

      url = uri.toASCIIString();
    } catch (Exception e) {
      logger.error("error creating uri: " +
              e.getMessage() + ", " +
              identityProviderMetaData.getRedirectSsoUrl() + ", " +
              relogin + ", " +
              relayState );
      // If the URL cannot be built, the user is sent to the bare redirect SSO URL without
      // SAMLRequest or RelayState.
      url = identityProviderMetaData.getRedirectSsoUrl();
    }
    // 303 redirect sends the user to the IdP login page
    response.setHeader("Location", url);
    response.setStatus(HttpServletResponse.SC_SEE_OTHER);
  }

  private String getAuthnRequest(final boolean reLogin, final boolean deflate, String relayState, String destination)
          throws MarshallingException, SignatureException, IOException, SecurityException {
    XMLObjectBuilderFactory factory = XMLObjectProviderRegistrySupport.getBuilderFactory();
    AuthnRequestBuilder builder =
            (AuthnRequestBuilder) factory.getBuilder(AuthnRequest.DEFAULT_ELEMENT_NAME);
    AuthnRequest authnRequest = builder.buildObject();
    // A fixed prefix plus a random UUID gives each request a distinct ID.
    authnRequest.setID("Keeper" + UUID.randomUUID());
    authnRequest.setIssueInstant(Instant.now());
    // The SSO URL of the binding that sends the request, POST or redirect.
    authnRequest.setDestination(destination);

    if (reLogin) {
      // relogin=true asks the IdP to authenticate the user again instead of reusing an existing
      // session.
      authnRequest.setForceAuthn(true);
    }

    IssuerBuilder issuerBuilder =
            (IssuerBuilder) factory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
    Issuer issuer = issuerBuilder.buildObject();
    // The issuer is the SSO Connect base URL with /sso-connect appended, sent in entity name
    // format.
    issuer.setValue(ssoConnectMetaData.getSsoConnectBaseUrl() + "/sso-connect");
    issuer.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:entity");

    authnRequest.setIssuer(issuer);
    NameIDPolicyBuilder nameIdPolicyBuilder = new NameIDPolicyBuilder();
    NameIDPolicy nameIdPolicy = nameIdPolicyBuilder.buildObject();
    nameIdPolicy.setAllowCreate(true);
    // AllowCreate lets the IdP create a new identifier for the user; the format depends on the
    // IdP's redirect SSO URL through resolveNameIdFormat.
    nameIdPolicy.setFormat(identityProviderMetaData.resolveNameIdFormat());
    authnRequest.setNameIDPolicy(nameIdPolicy);

    // messageXML is what gets encoded and sent. The pretty-printed form only feeds the tracker
    // record, which falls back to messageXML when printing returns null.
    String messageXML = sslUtils.getMessageXML(factory, authnRequest);
    String xml = SamlResponseUtil.prettyPrintXML(authnRequest);
    if (xml == null){
      xml = messageXML;
    }
    // Records the outgoing request, including whether it carries a signature and the parsed relay
    // state, before it is encoded and returned.
    samlResponseTracker.addMessage(
            "Request",
            "IDP login",
            null,
            issuer.getValue(),
            authnRequest.getIssueInstant(),
            authnRequest.getSignature() != null,
            true,
            true,
            true,
            "Requested SSO Login via IDP",
            null,
            httpHandlerUtils.parseRelayState(relayState),
            xml);
    return SamlResponseUtil.encodeResponse(messageXML, deflate);
  }
}
