/*
 * Validates a two-factor code by posting the caller's request to the API with the current session
 * token and parsing the reply into a TwoFactorValidateResponse. Any exception, including one
 * thrown while parsing the reply, becomes a KeeperApiException with status 500 and a JSON body
 * holding result fail plus the original message.
 */
package com.veltalix.sso.apirest;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.proto.Authentication;
import com.veltalix.sso.api.BaseKeeperCommand;
import com.veltalix.sso.apirest.datatype.KeeperApiException;
import com.veltalix.webservers.config.Configuration;

import org.apache.http.HttpStatus;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

@Singleton
public class TwoFAValidate extends BaseKeeperCommand {
	public static final Logger logger = LogManager.getLogger(TwoFAValidate.class);
	
	private final Configuration configuration;
	
	@Inject
	public TwoFAValidate(APIClient apiClient, Configuration configuration) {
		super(apiClient);
		this.configuration = configuration;
	}
	
	public Authentication.TwoFactorValidateResponse call(Authentication.TwoFactorValidateRequest request) throws KeeperApiException {
		try {
			// Logs only whether a token exists, never its value.
			logger.debug("Session token is {}", configuration.getSessionToken() == null ? "null" : "present");
			
			return apiClient.callKeeperApi("authentication/2fa_validate", request.toByteString(), Authentication.TwoFactorValidateResponse::parseFrom, configuration.getSessionToken());
		} catch(Exception ex) {
			var msg = "Failure while validating 2FA: " + ex.getMessage();			
			JSONObject errorJson = new JSONObject()
					.put("result", "fail")
					.put("message", ex.getMessage());
			
			throw new KeeperApiException(msg, HttpStatus.SC_INTERNAL_SERVER_ERROR, null, errorJson, ex);			
		}
	}
}
