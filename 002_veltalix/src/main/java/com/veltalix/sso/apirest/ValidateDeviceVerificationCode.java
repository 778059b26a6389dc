/*
 * Submits a device verification code typed by the user. The request is built from that code, the
 * build's client version and the username held in Configuration, then sent with the current
 * session token. The reply is not parsed, and success returns a JSON object that names the
 * command. Every failure, whether it happens while building or while sending, is logged and
 * rethrown as a KeeperApiException with status 500.
 */
package com.veltalix.sso.apirest;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.proto.Authentication;
import com.veltalix.sso.api.BaseKeeperCommand;
import com.veltalix.sso.apirest.datatype.KeeperApiException;
import com.veltalix.typesafety.BuildProperties;
import com.veltalix.webservers.config.Configuration;

import org.apache.http.HttpStatus;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Validate a user supplied verification code received by email to identify a device
 */
@Singleton
public class ValidateDeviceVerificationCode extends BaseKeeperCommand {
	
	private static final Logger logger = LogManager.getLogger(ValidateDeviceVerificationCode.class);
	
	private final BuildProperties buildProperties;
	private final Configuration configuration;
	
	@Inject
	public ValidateDeviceVerificationCode(APIClient apiClient, BuildProperties buildProperties, Configuration configuration) {
		super(apiClient);
		this.buildProperties = buildProperties;
		this.configuration = configuration;
	}
	
	public JSONObject call(String code) throws KeeperApiException {
		try {
			// Building happens inside the try, so a null code or username also ends in the
			// KeeperApiException path, because protobuf string setters reject null with a
			// NullPointerException.
			var request = Authentication.ValidateDeviceVerificationCodeRequest.newBuilder()
					.setClientVersion(buildProperties.getClientVersion())
					.setVerificationCode(code)
					.setUsername(configuration.getUsername())
					.build();
			apiClient.callKeeperApi(
					"authentication/validate_device_verification_code", 
					request.toByteString(), 
					null,
					configuration.getSessionToken());

			return new JSONObject()
					.put("result", "success")
					.put("command", "authentication/validate_device_verification_code");
		} catch(Exception ex) {
			var msg = "Failure while approving device: " + ex.getMessage();
			logger.error(msg, ex);			
			
			JSONObject errorJson = new JSONObject()
					.put("result", "fail")
					.put("message", ex.getMessage());
			
			throw new KeeperApiException(msg, HttpStatus.SC_INTERNAL_SERVER_ERROR, null, errorJson, ex);
		}
	}
}
