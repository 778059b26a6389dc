/*
 * Checks a device verification code sent by POST and reports in JSON whether login may start. A
 * non-empty code goes to ValidateDeviceVerificationCode, whose JSON reply is reused. An empty or
 * missing code is treated as success without any call. Success replies are tagged with the command
 * and the action "start_login"; anything else is rebuilt as a fail object.
 */
package com.veltalix.webservers.api;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.sso.apirest.ValidateDeviceVerificationCode;
import com.veltalix.webservers.config.Configuration;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

@Singleton
public class ValidateDeviceVerificationCodeHandler extends HttpServlet {

	public static final Logger logger = LogManager.getLogger(ValidateDeviceVerificationCodeHandler.class);
	public static final String API_COMMAND = "authentication/validate_device_verification_code";
	private static final long serialVersionUID = 1L;
	private final Configuration configuration;
	private final ValidateDeviceVerificationCode validateDeviceVerificationCode;

	@Inject
	public ValidateDeviceVerificationCodeHandler(Configuration configuration, ValidateDeviceVerificationCode validateDeviceVerificationCode) {
		this.configuration = configuration;
		this.validateDeviceVerificationCode = validateDeviceVerificationCode;
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		try {
			response.setContentType("application/json");
			response.setStatus(HttpServletResponse.SC_OK);
			configuration.setLastActiveTime(System.currentTimeMillis());

			String code = request.getParameter("code");
			JSONObject jsonResponse;
			// Example: code "" skips validation, gives {"result":"success"}, and leads to action
			// start_login below.
			if (!StringUtils.isEmpty(code)) {
				jsonResponse = validateDeviceVerificationCode.call(code);
			} else {
				jsonResponse = new JSONObject().put("result", "success");
			}
			// optString yields "" when "result" is absent, so a reply with no result is handled as
			// a failure.
			if ("success".equals(jsonResponse.optString("result"))) {
				jsonResponse.put("command", API_COMMAND)
						.put("action", "start_login");
			} else {
				// keep the message from the failed call, if it had one
				jsonResponse = new JSONObject()
						.put("result", "fail")
						.put("command", API_COMMAND)
						.put("message", jsonResponse.opt("message"));
				// org.json's put removes the key when the value is null. So when the failed reply
				// had no message, the key is absent here and this default fills it.
				if (!jsonResponse.has("message")) {
					jsonResponse.put("message", "Failed.  Please try again");
				}
			}
			response.getWriter().write(jsonResponse.toString());
		} catch (Exception ex) {
			logger.error("Error in ValidateDeviceVerificationCodeHandler: {}", ex.getMessage(), ex);
			JSONObject errResponse = new JSONObject()
					.put("result", "fail")
					.put("command", API_COMMAND)
					.put("message", ex.getMessage());
			response.getWriter().write(errResponse.toString());
		}
	}
}
