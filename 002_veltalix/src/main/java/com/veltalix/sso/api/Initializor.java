/*
 * Checks an auth token against the transmission key, records the service provider id and instance
 * id on first use, fetches the SSO key through SsoGetKey, and only then saves the instance
 * properties. The ids are set on the configuration before the key request, so a failed key fetch
 * returns before saveInstanceProperties runs. A null result means success; any other result is an
 * error for the caller to show.
 */
package com.veltalix.sso.api;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.util.TranslationKey;
import com.veltalix.util.Translator;
import com.veltalix.webservers.config.Configuration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

@Singleton
public class Initializor {
    private static final Logger logger = LogManager.getLogger(Initializor.class);
    private final Configuration configuration;
    private final AuthTokenFactory authTokenFactory;
    private final Translator translator;
    private final SsoGetKey getSsoKey;

    @Inject
    public Initializor(Configuration configuration,
                       AuthTokenFactory authTokenFactory,
                       Translator translator,
                       SsoGetKey getSsoKey) {
        this.configuration = configuration;
        this.authTokenFactory = authTokenFactory;
        this.translator = translator;
        this.getSsoKey = getSsoKey;

    }

    public String go(String authTokenFromKeeper) {
        AuthToken authToken = authTokenFactory.get(configuration.getTransmissionKey(), authTokenFromKeeper);
        // A missing token, or a provider id below 1 such as 0, is rejected before any
        // configuration change.
        if (authToken == null || authToken.getSsoServiceProviderId() < 1) {
            return new JSONObject()
                    .put("result", "fail")
                    .put("message", translator.get(TranslationKey.UNKNOWN_ERROR_WITH_ERROR_CODE).replace("XXX", "sso_service_provider_id"))
                    .toString();
        }

        // save the service provider id if we haven't yet...
        if (configuration.getSsoServiceProviderId() == 0) {
            // A stored id of 0 means no id has been recorded yet, so the first token's id is
            // adopted.
            configuration.setSsoServiceProviderId(authToken.getSsoServiceProviderId());
        } else if (Long.parseLong(configuration.getSharedProperty("sso_service_provider_id")) != authToken.getSsoServiceProviderId()) {
            // A token for a different provider than the recorded one returns the translated text
            // alone, not a JSON object.
            return translator.get(TranslationKey.UNKNOWN_ERROR_WITH_ERROR_CODE).replace("XXX", "sso_service_provider_id");
        }

        // save off the instance id if we haven't yet...
        if (configuration.getSsoInstanceId() == 0) {
            configuration.setSsoInstanceId(authToken.getInstanceId());
        }

        JSONObject retrieveKeyResponse = getSsoKey.retrieveKey();
        if (!"success".equals(retrieveKeyResponse.optString("result"))) {
            // A key failure passes the message from the key response through as JSON.
            return new JSONObject().put("result", "fail").put("message", retrieveKeyResponse.optString("message")).toString();
        }

        configuration.saveInstanceProperties();
        return null;
    }
}
