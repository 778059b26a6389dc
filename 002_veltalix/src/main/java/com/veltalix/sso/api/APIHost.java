/*
 * Holds the API server host name, derived from the configured region plus an optional environment
 * prefix, and builds HTTPS URLs and connections against it. The same object serves as the
 * HostnameVerifier for those connections, so its host check follows whatever reload last computed.
 * setRegion stores the new region, clears the platform device token and reloads. reload also
 * rewrites a stored region of "com" to "us" before looking the region up.
 */
package com.veltalix.sso.api;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.typesafety.BuildProperties;
import com.veltalix.webservers.config.Configuration;
import com.veltalix.webservers.config.Region;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.util.StringUtil;

@Singleton
public class APIHost implements HostnameVerifier {

    private final static Logger logger = LogManager.getLogger(APIHost.class);

    public static final String V12_ENC_REST_API_PATH = "/api/enc/";
    public static final String V12_NON_ENC_REST_API_PATH = "/api/v2/";
    /**
     * Identical to the V12 encrypted path, so both version choices in APIEncryptedService.doSend
     * reach the same URL.
     */
    public static final String V14_ENC_REST_API_PATH = "/api/enc/";
    public static final String V15_REST_API_PATH = "/api/rest/";
    /**
     * Resolves to "/api/rest/vault/execute_v2_command".
     */
    public static final String V14_NON_ENC_REST_API_PATH = V15_REST_API_PATH+"vault/execute_v2_command";

    /**
     * Assigned only by reload, which the constructor calls, so it is set before any getter or
     * verify runs.
     */
    private String apiHost;

    private final BuildProperties buildProperties;
    private final Configuration configuration;

    @Inject
    public APIHost(BuildProperties buildProperties, Configuration configuration) {
        this.buildProperties = buildProperties;
        this.configuration = configuration;
        logger.debug("Setting up APIHost");
        reload();
    }

    @Override
    public boolean verify(String hostname, SSLSession ssl) {
        // Exact, case-sensitive comparison with the current host; any other host name is rejected.
        return apiHost.equals(hostname);
    }

    public String getApiHost() {
        return this.apiHost;
    }

    public String getV12EncryptedRestAPIString() {
        return "https://" + apiHost + V12_ENC_REST_API_PATH;
    }

    public String getV12NonEncryptedRestAPIString() {
        return "https://" + apiHost + V12_NON_ENC_REST_API_PATH;
    }

    public String getV14EncryptedRestAPIString() {
        return "https://" + apiHost + V14_ENC_REST_API_PATH;
    }
    public String getV14NonEncryptedRestAPIString() {
        return "https://" + apiHost + V14_NON_ENC_REST_API_PATH;
    }
    public String getV15RestAPIString() {
        return "https://" + apiHost + V15_REST_API_PATH;
    }

    public String getPushServicesHost() {
        return "wss://push.services." + apiHost;
    }

    public HttpsURLConnection getConnection() throws IOException, IllegalStateException {
        // The no-argument form targets the V12 non-encrypted path.
        return getConnection(APIHost.V12_NON_ENC_REST_API_PATH);
    }

    public HttpsURLConnection getConnection(String urlpath) throws IOException, IllegalStateException {
        URL apiUrl;
        String urlString = "https://" + apiHost + urlpath;
        logger.debug("URL = " + urlString);
        try {
            apiUrl = new URL(urlString);
            return (HttpsURLConnection) apiUrl.openConnection();

        } catch (MalformedURLException ex) {
            logger.error("invalid url: " + urlString, ex);
            // Rethrown as IllegalStateException, which APIEncryptedService.send catches separately
            // and does not retry.
            throw new IllegalStateException("invalid url: " + urlString);
        }
    }

    public void setRegion(String newValue) {
        // Does nothing when the region is unchanged, so the device token is kept.
        if (!configuration.getRegion().equals(newValue)) {
            configuration.setRegion(newValue);
            configuration.setPlatformDeviceToken(null);
            reload();
        }
    }

    /*
     *  reload() must be called when Region is changed.  Otherwise APIHost (which implement HostnameVerifier) will remain on the old API server.
     */
    public void reload() {
        String regionStr = configuration.getRegion();
        // A stored "com" is treated as "us" and written back to the configuration.
        if (regionStr.equals("com")) {
            regionStr = "us";
            configuration.setRegion(regionStr);
        }
        Region region = Region.lookup(regionStr);

        /* Check if the API server is overridden by the "environment" build property,
         * which prefixes the region host name
         */
        String environment = buildProperties.getProperty("environment");
        logger.debug("APIHost.reload: configuring region to " + environment);
        // With environment "dev" and region URL R this gives "dev.R". A blank environment leaves
        // just R.
        apiHost = (StringUtil.isBlank(environment) ? "" : environment + ".") + region.getUrl();

        String defaultApiUrlString = "https://" + apiHost + "/api/v2/";
        try {
            // The URL is built only to validate the host. A failure here, including from the
            // constructor, surfaces as IllegalStateException.
            new URL(defaultApiUrlString);
        } catch (MalformedURLException e) {
            logger.error("invalid url: " + defaultApiUrlString);
            throw new IllegalStateException("invalid url: " + defaultApiUrlString);
        }
        logger.debug("Reset API Host, new value: {}", apiHost);
    }


    @Override
    public String toString() { return apiHost; }
}
