/*
 * Ends the current session by calling vault/logout_v3 with the session token held in
 * Configuration. It reports the outcome as a JSON object instead of throwing: {"result":"success"}
 * on success, or "fail" with the exception message after logging it and showing it to the user.
 */
package com.veltalix.sso.apirest;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.sso.SsoConnect;
import com.veltalix.sso.api.BaseKeeperCommand;
import com.veltalix.sso.apirest.datatype.KeeperApiException;
import com.veltalix.webservers.config.Configuration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

@Singleton
public class LogoutV3 extends BaseKeeperCommand
{
    private static final Logger logger = LogManager.getLogger(LogoutV3.class);

    private final Configuration configuration;

    @Inject
    public LogoutV3(APIClient apiClient, Configuration configuration)
    {
        super(apiClient);
        this.configuration = configuration;
    }
    
    public JSONObject call(
	    String username
    )
    {
        try {
            // No request body and no response parser are passed. Only whether the call throws
            // decides the result.
            apiClient.callKeeperApi("vault/logout_v3",
                                    null,
                                    null,
                                    configuration.getSessionToken());
            logger.info("Logged out.");
            System.out.println("Logged out.");

            return new JSONObject()
                .put("result", "success");
        } catch (KeeperApiException kex) {
            logger.error("Error during logout: {}", kex.getMessage(), kex);
            SsoConnect.importantMessage("Unable to logout: " + kex.getMessage());

            return new JSONObject()
                .put("result", "fail")
                .put("message", kex.getMessage());
        }
    }
}
