/*
 * Asks the cloud for the SSO key with an sso_get_key command and, on a success result, stores the
 * sso_key value in the configuration for later encryption of settings. Failures are logged, shown
 * through SsoConnect.importantMessage and recorded in errorCode, which getErrorCode exposes until
 * the next retrieveKey call. The raw response is returned in either case, so callers decide
 * success from its result field.
 */
package com.veltalix.sso.api;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.sso.SsoConnect;
import com.veltalix.typesafety.BuildProperties;
import com.veltalix.webservers.config.Configuration;

import java.text.MessageFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

@Singleton
public class SsoGetKey {
    private static final Logger logger = LogManager.getLogger(SsoGetKey.class);
    private final Configuration configuration;
    private final APIEncryptedService apiEncryptedService;
    private final BuildProperties buildProperties;
    private final APIHost apiHost;
    /**
     * Outcome of the last retrieveKey: null after success, the response's result_code after a
     * failure result, or an exception message if handling threw.
     */
    private String errorCode;

    @Inject
    public SsoGetKey(Configuration configuration,	APIEncryptedService apiEncryptedService, BuildProperties buildProperties, APIHost apiHost) {
        this.configuration = configuration;
        this.apiEncryptedService = apiEncryptedService;
        this.buildProperties = buildProperties;
        this.apiHost = apiHost;
    }

    public JSONObject retrieveKey() {
        // Cleared at the start of each call so that a code from an earlier failure is not reported
        // for this one.
        errorCode = "";
        logger.debug("Retrieving SSO Key from Keeper");
        JSONObject response = apiEncryptedService.send(new JSONObject()
                .put("command", "sso_get_key")
        );

        // setKey catches any exception, so a failure while handling the reply does not stop the
        // response from being returned.
        setKey(response);
        return response;
    }

    private void setKey(JSONObject retrieveKeyResponse)  {
        try {
            if ("success".equals(retrieveKeyResponse.optString("result"))) {
                configuration.setSSOKey(retrieveKeyResponse.optString("sso_key"));
                errorCode = null;
            } else {
                // The placeholders take the whole response JSON, the API host and the client
                // version, in that order.
                String msg = MessageFormat.format("SSO Connect is unable to retrieve the sso_key: {0}\n"
                                + "  The usual cause is that network access to https://{1} is blocked.\n"
                                + "  Also check that your SSO Connect version \"{2}\" is valid and up to date.\n"
                                + "  In very rare instances your configuration may have become corrupted.  If so, \n"
                                + "  please shutdown SSO Connect, delete the 'data' directory, restart SSO Connect, and configure SSO Connect again.",
						retrieveKeyResponse, apiHost.getApiHost(), buildProperties.getClientVersion());
                logger.error(msg);
                SsoConnect.importantMessage(msg);
                errorCode = retrieveKeyResponse.optString("result_code");
            }
        } catch (Exception ex) {
            errorCode = ex.getMessage();
            logger.error( "Error setting sso key: {}",errorCode, ex);
        }
    }

    public String getErrorCode() {
        return errorCode;
    }
}
