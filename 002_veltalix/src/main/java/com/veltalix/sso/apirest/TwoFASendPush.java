/*
 * Asks the remote API to send a two-factor push for a request the caller has already built, using
 * the session token held in the shared Configuration. The reply body is not parsed, and success is
 * reported as a small JSON object. Any failure is logged and rethrown as a KeeperApiException that
 * carries HTTP 500 and a JSON body marked fail.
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
public class TwoFASendPush extends BaseKeeperCommand {
	
	private static final Logger logger = LogManager.getLogger(TwoFASendPush.class);
	
	public static final int VERSION_1 = 1;
	
	private final Configuration configuration;

	@Inject
	public TwoFASendPush(APIClient apiClient, Configuration configuration) {
		super(apiClient);
		this.configuration = configuration;
	}
	
	public JSONObject call(Authentication.TwoFactorSendPushRequest request) throws KeeperApiException {
		try {
			// Passing null as the parser means nothing is read from the reply; the token is read
			// from Configuration at call time, so whatever token it holds at that moment is sent.
			apiClient.callKeeperApi("authentication/2fa_send_push", request.toByteString(), null, configuration.getSessionToken());
			return new JSONObject().put("result", "success");
		} catch(Exception ex) {
			var msg = "Failure while requesting 2FA: " + ex.getMessage();
			logger.error(msg, ex);
			var errorJson = new JSONObject()
					.put("result", "fail")
					.put("message", ex.getMessage());
			
			throw new KeeperApiException(msg, HttpStatus.SC_INTERNAL_SERVER_ERROR, null, errorJson, ex);			
		}
	}

}
