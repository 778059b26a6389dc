/*
 * Fetches the SSO services section of the enterprise data for a user. It sends a
 * get_enterprise_data command carrying the stored session token and returns the response as is. A
 * missing session token, or a response with an error field, is turned into a KeeperApiException.
 */
package com.veltalix.sso.api;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.sso.apirest.APIClient;
import com.veltalix.sso.apirest.datatype.KeeperApiException;
import com.veltalix.webservers.config.Configuration;

import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

@Singleton
public class GetSsoServiceProviders extends BaseKeeperCommand {

    public final static String MY_API_NAME = "get_sso_service_providers";
    public final static String KEEPER_API_NAME = "get_enterprise_data";

    private static final Logger logger = LogManager.getLogger(GetSsoServiceProviders.class);

    private final Configuration configuration;

    @Inject
    public GetSsoServiceProviders(Configuration configuration, APIClient apiClient) {
        super(apiClient);
        this.configuration = configuration;
    }

    public JSONObject call(String username) throws KeeperApiException {

        // Without a stored session token it fails with status 403 before any request is sent.
        if (configuration.getSessionToken() == null){
            throw new KeeperApiException("please login", 403, null, null, null);
        }

        // The session token bytes are sent URL-safe Base64 encoded, and the include list asks only
        // for "sso_services".
        JSONObject enterpriseData = apiClient.send(
                new JSONObject()
                .put(COMMAND_PARAMETER, KEEPER_API_NAME)
                        .put(INCLUDE_PARAMETER, new JSONArray().put("sso_services"))
                .put(USERNAME_PARAMETER, username)
                .put(SESSION_TOKEN_PARAMETER, Base64.getUrlEncoder().encodeToString(configuration.getSessionToken())
        ));

        // Reported with status 200 because the server did reply. The error text comes from
        // APIClient, and the full response is attached to the exception.
        if (enterpriseData != null && enterpriseData.has(ERROR_PARAMETER)) {
            String errMsg = apiClient.getErrorMessageFromKeeperJSON(enterpriseData);
            throw new KeeperApiException(errMsg, 200, null, enterpriseData, null);
        }

        return enterpriseData;
    }
}
