/*
 * Starts a login from the posted region, username and password and turns the LoginResult into a
 * JSON reply whose "action" tells the client the next step. That step is one of: a 2FA code, a
 * choice of 2FA channel, device approval, a choice of approval channel, or logged in. Before the
 * attempt, the activity time is reset to 0 and the session token is cleared, so the earlier token
 * is gone even if the login fails. Error results and exceptions both produce result "fail", and
 * the HTTP status stays 200.
 */
package com.veltalix.webservers.api;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.sso.apirest.StartLogin;
import com.veltalix.sso.apirest.datatype.LoginResult;
import com.veltalix.webservers.config.Configuration;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

@Singleton
public class LoginHandler extends HttpServlet {

	public static final Logger logger = LogManager.getLogger(LoginHandler.class);
	public static final String API_COMMAND = "login";
	private static final long serialVersionUID	= 1L;

	private final Configuration configuration;
	private final StartLogin startLogin;

	@Inject
	public LoginHandler(
			Configuration configuration,
			StartLogin startLogin
			) {
		this.configuration = configuration;
		this.startLogin = startLogin;
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		try {

			response.setContentType("application/json");
			response.setStatus(HttpServletResponse.SC_OK);
			configuration.setLastActiveTime(0L);
			configuration.setSessionToken(null);

			String region = request.getParameter("region");
			String username = request.getParameter("username");
			String password = request.getParameter("password");

			LoginResult loginResult = startLogin.login(username, password, region, true);

			JSONObject jsonResponse;
			if (loginResult.isError()) {
				if (loginResult.getErrorJson() == null) {
					jsonResponse = new JSONObject()
									.put("result", "fail")
									.put("command", "login")
									.put("message", loginResult.getErrorMessage());
				} else {
					// Any result or command key in the error JSON is overwritten with "fail" and
					// "login". A message it already carries is kept; otherwise the result's error
					// message is added.
					jsonResponse = loginResult.getErrorJson()
										.put("command", "login")
										.put("result", "fail");
					if (!jsonResponse.has("message")) {
						jsonResponse.put("message", loginResult.getErrorMessage());
					}
				}
			} else {
				jsonResponse = new JSONObject()
						.put("result", "success")
						.put("command", "login");
				// The checks run in order and the first match wins: a result that needs both a 2FA
				// code and device approval is answered with require_2fa.
				if (loginResult.isRequires2FA()) {	// Requires 2FA code
					jsonResponse.put("action", "require_2fa");
					jsonResponse.put("channel", loginResult.getSelected2FaChannel().getChannel().getChannelType().toString());
					// The channel uid bytes are encoded with the URL-safe Base64 alphabet with
					// padding: bytes 0xFB 0xFF become "-_8=" instead of the standard "+/8=".
					jsonResponse.put("channel_uid", Base64.getUrlEncoder().encodeToString(
							loginResult.getSelected2FaChannel().getChannel().getChannelUid().toByteArray()));


				} else if (loginResult.isRequires2FAChannel()) {	// choose 2FA channel
					jsonResponse.put("action", "require_2fa_channel");
					// One type name is listed per available channel, in the order the result lists
					// them; two channels give a two-element array.
					jsonResponse.put("channel",
							loginResult.getTwoFactorChannelData().stream().map(twoFactorChannelData -> {
								return twoFactorChannelData.getChannel().getChannelType().toString();
							}).toArray(String[]::new)
					);
				} else if (loginResult.isRequiresDeviceApproval()) {	// Requires device approval
					jsonResponse.put("action", "require_device_approval");
					// For device approval the selected channel object is put as-is, unlike the 2FA
					// branch, which converts the channel type to a string.
					jsonResponse.put("channel", loginResult.getSelectedDeviceApprovalChannel());
				} else if (loginResult.isRequiresDeviceApprovalChannel()) {	// choose device approval channel
					jsonResponse.put("action", "require_device_approval_channel");
					jsonResponse.put("channel",
							loginResult.getDeviceApprovalChannelData().stream().map(deviceApprovalChannelData -> {
								return deviceApprovalChannelData.getChannel().toString();
							}).toArray(String[]::new)
					);
				} else if (!loginResult.isRequiresDeviceApproval()) {	// always true here; device approval is handled above
					jsonResponse.put("action", "logged_in");
				}
			}
			// On every path through the branches above jsonResponse has been assigned, so this
			// write always sends a complete reply.
			response.getWriter().write(jsonResponse.toString());
		}	catch (Exception ex) {
			logger.error("Error in LoginHandler: {}", ex.getMessage(), ex);
			JSONObject errResponse = new JSONObject()
					.put("result", "fail")
					.put("command", "login")
					.put("message", ex.getMessage());
			// The exception text is sent to the client as the message.
			response.getWriter().write(errResponse.toString());
		}
	}
}
