/*
 * Answers an admin status request with a pretty-printed JSON document about this instance:
 * registration and host settings, build version, server status, secure-key-storage settings with
 * default settings per storage type, TLS certificate details and identity-provider metadata. It
 * reads from the shared Configuration, StatusTracker and SSOWebServer, so the TLS fields reflect
 * the context that the current server cycle has built. Each call also records the activity time
 * and adds a result_code of re_login when the configuration reports no login.
 */
package com.veltalix.webservers.api;

import com.google.inject.Inject;
import com.veltalix.sso.StatusTracker;
import com.veltalix.typesafety.BuildProperties;
import com.veltalix.util.ConfigurationProperty;
import com.veltalix.util.networkmonitor.NetworkMonitor;
import com.veltalix.util.networkmonitor.exception.NetworkMonitorException;
import com.veltalix.util.sks.SKSBriviraKeyStore;
import com.veltalix.util.sks.SKSLunaKeyStore;
import com.veltalix.util.sks.SKSMockInaccessibleKeyStore;
import com.veltalix.util.sks.SKSMockKeyStore;
import com.veltalix.util.sks.SecureKeyStorageType;
import com.veltalix.webservers.SSOWebServer;
import com.veltalix.webservers.config.Configuration;
import com.veltalix.webservers.serviceprovider.IdentityProviderMetaData;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.Period;
import java.util.Base64;
import java.util.Date;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Jetty handler that marks every request it receives as handled and answers it with JSON.
 */
public class ConfigurationPropertiesHandler extends AbstractHandler {

	private static final Logger logger = LogManager.getLogger(ConfigurationPropertiesHandler.class);

    private final Configuration configuration;
    private final BuildProperties buildProperties;
    private final SSOWebServer ssoWebServer;
    /**
     * Empty when the injector supplied null; then none of the idp_* fields are written.
     */
    private final Optional<IdentityProviderMetaData> metaData;
    private final NetworkMonitor networkMonitor;
    private final StatusTracker statusTracker;

    @Inject
    public ConfigurationPropertiesHandler(final Configuration configuration, final BuildProperties buildProperties, final SSOWebServer ssoWebServer, final IdentityProviderMetaData identityProviderMetaData, final StatusTracker statusTracker, final NetworkMonitor networkMonitor) {
        this.configuration = configuration;
        this.buildProperties = buildProperties;
        this.ssoWebServer = ssoWebServer;
        // identityProviderMetaData may be null.
        metaData = Optional.ofNullable(identityProviderMetaData);
        this.networkMonitor = networkMonitor;
        this.statusTracker = statusTracker;
    }

    @Override
    public void handle(final String target,
                       final Request baseRequest,
                       final HttpServletRequest request,
                       final HttpServletResponse response) throws IOException, ServletException {

        // Marking the request handled tells Jetty that this handler produced the response.
        response.setContentType("application/json");
        response.setStatus(HttpServletResponse.SC_OK);
        baseRequest.setHandled(true);
        // Counts this status request as activity on the shared configuration.
        configuration.setLastActiveTime(System.currentTimeMillis());
        boolean keeperappIsAvailable = false;
        try {
            // A monitor error is only logged and leaves keeperapp_connection false.
            keeperappIsAvailable = networkMonitor.getIsAvailable("Keeperapp service monitor");
        } catch (NetworkMonitorException ex) {
            logger.error("Unable to get status of {}: {}", "Keeperapp service monitor", ex.getMessage());
        }
        // In org.json, put with a null value removes the key and putOpt skips it, so private_port
        // is left out when the port is 0 or less. Status becomes Update Client when the overall
        // status is invalid_client_version, otherwise Running or Stopped from the SSL server.
        JSONObject jsonResponse =
        			new JSONObject()
                    .put("sso_instance_id", configuration.getSsoInstanceId())
                    .put("sso_service_provider_id", configuration.getSsoServiceProviderId())
                    .put("sso_connect_host", configuration.getSharedProperty("sso_connect_host"))
                    .put("sso_ssl_port", configuration.getSharedProperty("sso_ssl_port"))
                    .put("key_type", configuration.getKeyType().name)
                    .put("private_ip", configuration.getInstanceProperty("private_ip"))
                    .put("private_port", configuration.getPrivatePort() > 0 ? configuration.getPrivatePort() : null)
                    .put("registered", configuration.getSsoInstanceId() > 0 && configuration.getTreeKey() != null)
                    .put("version", buildProperties.getClientVersion())
                    .put("build", buildProperties.get("build"))
                    .put("status", statusTracker.getOverallStatus().equals("invalid_client_version")
                    		? "Update Client" : (ssoWebServer.isSslRunning() ? "Running" : "Stopped"))
                    .put("domain", configuration.getInstanceProperties().getProperty("domain"))
                    .put("invite_new_users", String.valueOf(configuration.getInviteNewUsers()))
                    .put("sign_idp_traffic", configuration.getSharedProperty("sign_idp_traffic"))
                    .put("map_first_name", configuration.getSharedProperty("map_first_name"))
                    .put("map_last_name", configuration.getSharedProperty("map_last_name"))
                    .put("map_email", configuration.getSharedProperty("map_email"))
                    .put("valid_host", statusTracker.getHostIsValid())
                    .put("keeperapp_connection", keeperappIsAvailable)
                    .putOpt("available_version", statusTracker.getAvailableVersion())
                    .putOpt("link", statusTracker.getLink())
                    .putOpt("idp_type", configuration.getSharedProperty("idp_type"))
                    .putOpt("environment", buildProperties.getProperty("environment"));

        // SKS properties for configuration
        final Properties sksProperties = configuration.getSksProperties();
        if (sksProperties != null) {
	       	// Sized to the property count, and the loop below fills one slot per key.
	       	ConfigurationProperty[] props = new ConfigurationProperty[sksProperties.size()];
	       	int index = 0;
	       	for (Object property : sksProperties.keySet().toArray()) {
	       		String val = sksProperties.getProperty(property.toString());
	       		// Convert the SKS type to its long name
	       		if(property.equals("secure_key_storage.type") && val != null) {
	       			try {
	       				// An unknown type is logged, and the raw short value is sent unchanged.
	       				final SecureKeyStorageType theSksType = SecureKeyStorageType.get(val);
	       				val = theSksType.getLongName();
	       			} catch (Exception ex) {
	       				logger.error("Unknown SKS type (secure_key_storage.type): " + val);
	       			}
	       		} else if (property.toString().endsWith("password")) {
	       			// Passwords are stored Base64 encoded.
					val = new String(Base64.getDecoder().decode(val), StandardCharsets.UTF_8);
	       		}
	       		// Editability is decided by ConfigurationProperty.isEditable from the property
	       		// name alone.
	       		props[index++] = new ConfigurationProperty(property.toString(), val, ConfigurationProperty.isEditable(property.toString()));
	       		// Only the property name is logged, never its value.
	       		logger.debug("Sending property " + props[index-1].getPropertyName());
	       	}
	        // Sent as a JSON array; with no SKS properties an empty array stands in, so the key is
	        // always present.
	        jsonResponse.putOpt("sks_properties", ConfigurationProperty.propertiesToJSONArray(props));
        } else {
        	jsonResponse.putOpt("sks_properties", new JSONArray());
        }

        // SKS properties by key type.
        final JSONObject hsmInfo = new JSONObject();
        // Default settings for four storage types keyed by long name, added no matter which type
        // is configured.
        hsmInfo.putOpt(SecureKeyStorageType.AWSv2.getLongName(), SecureKeyStorageType.AWSv2.getJSON(new JSONObject(SKSBriviraKeyStore.getDefaultProperties())));
        hsmInfo.putOpt(SecureKeyStorageType.Luna.getLongName(), SecureKeyStorageType.Luna.getJSON(new JSONObject(SKSLunaKeyStore.getDefaultProperties())));
        hsmInfo.putOpt(SecureKeyStorageType.Mock.getLongName(), SecureKeyStorageType.Mock.getJSON(new JSONObject(SKSMockKeyStore.getDefaultProperties())));
        hsmInfo.putOpt(SecureKeyStorageType.MockInaccessible.getLongName(), SecureKeyStorageType.MockInaccessible.getJSON(new JSONObject(SKSMockInaccessibleKeyStore.getDefaultProperties())));
        jsonResponse.put("hsm_info", hsmInfo);

        // Without a TLS context only ssl_expiration is set, to Not Configured, and ssl_subject,
        // ssl_issuer and ssl_expires_soon are left out.
        if (ssoWebServer.getSslContextFactory() == null)
        {
            jsonResponse.put("ssl_expiration", "Not Configured");
        }
        else {
	        try {
	        	if (ssoWebServer.getSslContextFactory() != null) {
	        		// A key store can have multiple certificates, each with an alias, just one is expected;
		            // therefore, we read the first or the one with alias we expected.
		            String alias = "1";
	        	    if (logger.isDebugEnabled() && ssoWebServer == null) {
	        	        logger.error("ConfigurationPropertiesHandler: ssoWebServer is null!");
                    }
	        	    if (logger.isDebugEnabled() && ssoWebServer.getSslContextFactory() == null ) {
	        	        logger.error("ConfigurationPropertiesHandler: getSslContextFactory is null!");
                    }
	        	    if (logger.isDebugEnabled() && ssoWebServer.getSslContextFactory().getKeyStore() == null ) {
	        	        logger.error("ConfigurationPropertiesHandler: getKeyStore is null!");
                    }
		            // Example: a store whose only alias is server returns null for alias 1, so the
		            // lookup falls back to the first alias and reads the certificate stored under
		            // server.
		            Certificate c = ssoWebServer.getSslContextFactory().getKeyStore().getCertificate(alias);
		            // Get certificate with any alias
		            if (c == null) {
		                alias = ssoWebServer.getSslContextFactory().getKeyStore().aliases().nextElement();
		                c = ssoWebServer.getSslContextFactory().getKeyStore().getCertificate(alias);
		            }
		            if (c.getType().equals("X.509")) {
                        X509Certificate xc = (X509Certificate)c;
                        Date expirationDate = xc.getNotAfter();
                        jsonResponse.put("ssl_expiration", expirationDate.toString())
                            .put("ssl_subject", xc.getSubjectDN())
                            .put("ssl_issuer", xc.getIssuerDN());
                        // True when the notAfter date falls within the next 30 days or is already
                        // past; an expiry 10 days from now gives true, one 40 days away gives
                        // false.
                        jsonResponse.put("ssl_expires_soon", expirationDate.before(Date.from(Instant.now().plus(Period.ofDays(30)))));
                    }
		            if(jsonResponse.getBoolean("ssl_expires_soon")){
		                logger.error("WARNING: SSL certificate expires soon or has expired.  Expiration date: " + jsonResponse.getString("ssl_expiration"));
                    }
	        	}
	        }
	        catch (Exception ex) {
                // Any error while reading the key store is logged, and the response still goes out
                // with whatever certificate fields were set before the failure.
                logger.error("Error reading keystore cert: {}", ex.getMessage(), ex);
	        }
        }
        // The SKS properties hold the decoded passwords, so the log leaves them out.
        if (logger.isDebugEnabled()) {
            // Copies the response through its string form, so removing the key here leaves the
            // document sent to the client unchanged.
            JSONObject logged = new JSONObject(jsonResponse.toString());
            logged.remove("sks_properties");
            logger.debug("Properties: {}", logged);
        }
        metaData.ifPresent( identityProviderMetaData -> {
            // With several signing certificates the latest expiry counts; with none,
            // idp_cert_expires is an empty string and idp_cert_expires_soon is false.
            Optional<Date> expires = identityProviderMetaData.getSignCertificate().stream().map(X509Certificate::getNotAfter).max(Date::compareTo);
            final String expiresStr = expires.map(Date::toString).orElse("");
            if (expires.isPresent()) {
                jsonResponse.put("idp_cert_expires_soon", expires.get().before(Date.from(Instant.now().plus(Period.ofDays(30)))));
            } else {
                jsonResponse.put("idp_cert_expires_soon", false);
            }

            // The entity, endpoint preferences and links are added only for valid metadata; the
            // expiry flag above is set either way.
            if( identityProviderMetaData.isValid() ) {
                jsonResponse.put("idp_entity", identityProviderMetaData.getEntityId())
                    .put("idp_cert_expires", expiresStr)
                    .put("idp", true)
                    .put("slo_endpoint_preference", configuration.getSloEndpointPreference())
                    .put("sso_endpoint_preference", configuration.getSsoEndpointPreference());
                // add 4 endpoints with labels
                addLink( jsonResponse, "idp_sso", identityProviderMetaData.getRedirectSsoUrl() );
                addLink( jsonResponse, "idp_sso_post", identityProviderMetaData.getPostSsoUrl() );
                addLink( jsonResponse, "idp_slo", identityProviderMetaData.getRedirectSloUrl() );
                addLink( jsonResponse, "idp_slo_post", identityProviderMetaData.getPostSloUrl() );
            }
        });
        jsonResponse.put("keeper_region", configuration.getRegion());
        // The valid regions go out as a JSON array next to the current region.
        jsonResponse.put("keeper_regions", new JSONArray(configuration.getValidRegions()));

        if(! configuration.isLoggedIn()) {
            jsonResponse.put("result_code", "re_login");
        }
        // Indented by two spaces per level.
        response.getWriter().write(jsonResponse.toString(2));
    }

    /**
     * append stores its value in a JSON array, so each label maps to a one-element array holding
     * the full URL, and label_label maps to one holding the shortened form.
     */
    private void addLink( JSONObject jsonResponse, String label, String url ) {
        // Shorten URL by removing protocol and host name, leaving the path.
        final int endOfHostName = StringUtils.ordinalIndexOf(url, "/", 3);
        String strippedUrl = ( endOfHostName == -1 || endOfHostName >= url.length() ) ? url : url.substring(endOfHostName + 1);
        jsonResponse.append( label, url).append(label + "_label", strippedUrl );
    }
}
