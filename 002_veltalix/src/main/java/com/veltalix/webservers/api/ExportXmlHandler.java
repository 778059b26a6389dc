/*
 * Serves this instance's service provider metadata as XML, built by the exporter from URLs under
 * the configured base URL, a signing flag and the TLS key store. Each request records the current
 * time as the last activity time. The metadata is built only when the web server has an SSL
 * context factory, because that factory's key store is passed to the exporter. With no factory, or
 * when the exporter returns null, the reply is a plain-text "Invalid Configuration" body, still
 * with status 200.
 */
package com.veltalix.webservers.api;

import com.google.inject.Inject;
import com.veltalix.webservers.SSOWebServer;
import com.veltalix.webservers.config.Configuration;
import com.veltalix.webservers.config.Exporter;
import com.veltalix.webservers.serviceprovider.IdentityProviderMetaData;
import com.veltalix.webservers.serviceprovider.SsoConnectMetaData;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class ExportXmlHandler extends AbstractHandler {

	private final SsoConnectMetaData ssoConnectMetaData;
	private final Configuration configuration;
	private final SSOWebServer ssoWebServer;
	private final Exporter exporter;

	@Inject
	public ExportXmlHandler(
			SsoConnectMetaData ssoConnectMetaData,
			IdentityProviderMetaData identityProviderMetaData,
			Configuration configuration,
			SSOWebServer ssoWebServer,
			Exporter exporter
	) {
		this.ssoConnectMetaData = ssoConnectMetaData;
		this.configuration = configuration;
		this.ssoWebServer = ssoWebServer;
		this.exporter = exporter;
	}

	@Override
	public void handle(String target,
			Request baseRequest,
			HttpServletRequest request,
			HttpServletResponse response)
			throws IOException, ServletException {

			response.setStatus(HttpServletResponse.SC_OK);
			configuration.setLastActiveTime(System.currentTimeMillis());

				String xml = null;
				if (ssoWebServer.getSslContextFactory() != null) {

					xml = exporter.getSpMetadata(
							ssoConnectMetaData.getSsoConnectBaseUrl() + "/sso-connect",
							"true".equals(configuration.getSharedProperty("sign_idp_traffic")),
							ssoWebServer.getSslContextFactory().getKeyStore(),
							ssoConnectMetaData.getSsoConnectBaseUrl() + ssoConnectMetaData.getIdpLoginContext(),
							ssoConnectMetaData.getSsoConnectBaseUrl() + ssoConnectMetaData.getIdpLogoutContext()
					);

				}
				// A null here means either that there was no SSL context factory or that the
				// exporter produced nothing; the reply does not tell the two apart.
				if (xml == null) {
					response.setContentType("text/plain");
					response.getWriter().write("Invalid Configuration");
				} else {
					response.setContentType("application/xml");
					response.getWriter().write(xml);
				}

		// Marking the request handled tells Jetty that no later handler needs to process it.
		baseRequest.setHandled(true);
	}
}
