/*
 * Sends the initialize_sso_service_provider_instance command with the user's session token,
 * service provider id, encoded transmission key and locale, plus an instance id when one is given.
 * The response is returned unchanged; a missing auth_token is only logged.
 */
package com.veltalix.sso.api;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.sso.apirest.APIClient;
import com.veltalix.sso.apirest.datatype.KeeperApiException;
import com.veltalix.webservers.config.Configuration;

import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

@Singleton
public class InitializeSsoServiceProviderInstance extends BaseKeeperCommand {

    private final static Logger logger = LogManager.getLogger(InitializeSsoServiceProviderInstance.class);

    public final static String MY_API_NAME = "initialize_sso_service_provider_instance";
    public final static String KEEPER_API_NAME = MY_API_NAME;

    public final static String AUTH_TOKEN_PARAMETER = "auth_token";

    private final Configuration configuration;


    @Inject
    public InitializeSsoServiceProviderInstance(Configuration configuration, APIClient apiClient) {
        super(apiClient);
        this.configuration = configuration;
    }


    /**
     * The ids arrive as decimal strings and are parsed with Long.valueOf, so a non-numeric
     * provider id throws NumberFormatException before anything is sent. There is no session-token
     * check here, unlike GetSsoServiceProviders.
     */
    public JSONObject  call(String username, String ssoServiceProviderId, String ssoInstanceId, String locale) throws KeeperApiException {

        JSONObject request = new JSONObject()
                .put(COMMAND_PARAMETER, KEEPER_API_NAME)
                .put("locale", locale)
                .put(SESSION_TOKEN_PARAMETER, Base64.getUrlEncoder().encodeToString(configuration.getSessionToken()))
                .put(SSO_SERVICE_PROVIDER_ID_PARAMETER, Long.valueOf(ssoServiceProviderId))
                .put(TRANSMISSION_KEY_PARAMETER, configuration.getEncodedTransmissionKey())
                .put(USERNAME_PARAMETER, username);


        // the instance id is optional
        if (!StringUtils.isBlank(ssoInstanceId)) {
            // Sent as a JSON number, e.g. "42" becomes 42. A null, empty or whitespace-only id
            // leaves the field out.
            request.put(SSO_INSTANCE_ID_PARAMETER, Long.valueOf(ssoInstanceId));
        }

        JSONObject result = apiClient.send(request);

        // Only logged: the result is returned either way, so callers must check for auth_token
        // themselves.
        if (!result.has(AUTH_TOKEN_PARAMETER)) {
            logger.error("Expected {} in {} call but got {}", AUTH_TOKEN_PARAMETER, KEEPER_API_NAME,result.toString());
        }

        return result;
    }

}
