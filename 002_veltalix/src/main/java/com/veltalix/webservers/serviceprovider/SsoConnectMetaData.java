/*
 * Builds this server's public HTTPS base URL from shared configuration and joins it with the fixed
 * SAML endpoint paths for client and IdP login and logout.
 */
package com.veltalix.webservers.serviceprovider;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.webservers.config.Configuration;

@Singleton
public class SsoConnectMetaData {
	private final Configuration configuration;

	@Inject
	public SsoConnectMetaData(Configuration configuration) {
		this.configuration = configuration;

	}

	/**
	 * Port "443" adds no port suffix; any other value, such as "8443", appends ":8443" after the
	 * host.
	 */
	public String getSsoConnectBaseUrl() {
		return "https://" + this.configuration.getSharedProperty("sso_connect_host") 
			+ ( "443".equals(this.configuration.getSharedProperty("sso_ssl_port")) ? "" : ":" + this.configuration.getSharedProperty("sso_ssl_port") );
	}

	public String getClientLoginContext() {
		return "/sso-connect/saml/login";
	}

	public String getClientLogoutContext() {
		return "/sso-connect/saml/logout";
	}

	public String getIdpLoginContext() {
		return "/sso-connect/saml/sso";
	}

	public String getIdpLogoutContext() {
		return "/sso-connect/saml/slo";
	}

	/**
	 * Example: with port 8443 this gives the base URL, then ":8443", then
	 * "/sso-connect/saml/login".
	 */
	public String getClientSamlLoginUrl() {
		return getSsoConnectBaseUrl() + getClientLoginContext();
	}

	public String getClientSamlLogoutUrl(){
		return getSsoConnectBaseUrl() + getClientLogoutContext();
	}
}
