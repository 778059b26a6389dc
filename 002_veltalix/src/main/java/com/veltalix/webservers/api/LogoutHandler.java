/*
 * Logs the configured user out through the logout API after checking that the remote service is
 * reachable. Only a "success" result from the API clears the local session: the activity time is
 * reset to 0, the password emptied, and the session and encrypted login tokens set to null. Any
 * other result returns the API's result_code and its message, or a default message. All replies
 * have status 200, and this handler does not stamp the activity time on entry.
 */
package com.veltalix.webservers.api;

import com.google.inject.Inject;
import com.veltalix.sso.SsoConnect;
import com.veltalix.sso.apirest.LogoutV3;
import com.veltalix.util.networkmonitor.NetworkMonitor;
import com.veltalix.util.networkmonitor.exception.NetworkMonitorException;
import com.veltalix.webservers.config.Configuration;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.json.JSONObject;

public class LogoutHandler extends AbstractHandler {

	private final static Logger logger = LogManager.getLogger(LogoutHandler.class);

	private final Configuration configuration;
	private final NetworkMonitor networkMonitor;

	private final LogoutV3 logoutV3;

	@Inject
	public LogoutHandler(
			Configuration configuration,
			LogoutV3 logoutV3,
			NetworkMonitor networkMonitor
	) {
		this.configuration = configuration;
		this.logoutV3 = logoutV3;
		this.networkMonitor = networkMonitor;
	}

	@Override
	public void handle(String target,
					   Request baseRequest,
					   HttpServletRequest request,
					   HttpServletResponse response)
			throws IOException, ServletException {

		response.setContentType("application/json");
		response.setStatus(HttpServletResponse.SC_OK);
		baseRequest.setHandled(true);
		JSONObject jsonResponse = new JSONObject();
		// The command key appears only in replies built from this object. The two early replies
		// below are built fresh and lack it.
		jsonResponse.put("command", "logout");

		boolean keeperappIsAvailable = false;
		try {
			keeperappIsAvailable = networkMonitor.getIsAvailable("Keeperapp service monitor");
		} catch (NetworkMonitorException ex) {
			logger.error("Unable to logout from Keeper: {}", ex.getMessage());
			response.getWriter().write(
					new JSONObject()
							.put("result", "fail")
							.put("message", ex.getMessage())
							.toString());
			// Returning here skips the final write at the end of the method, so only one JSON body
			// is sent.
			return;
		}
		if (!keeperappIsAvailable) {
			response.getWriter().write(
					new JSONObject()
							.put("result_code", "fail")
							.put("message", "Unable to contact Keeper")
							.toString());
			return;
		}	else {

			if (configuration.isLoggedIn()) {
				try {
				JSONObject apiResponse = logoutV3.call(configuration.getUsername());
				// Anything other than the exact string "success", including a missing key, counts
				// as failure and leaves the local session untouched.
				if ("success".equals(apiResponse.optString("result"))) {
					configuration.setLastActiveTime(0L);
					configuration.setPassword("");
					configuration.setSessionToken(null);
					configuration.setEncryptedLoginToken(null);
					jsonResponse.put("result", "success");
				} else {
					jsonResponse.put("result", "fail");
					jsonResponse.put("result_code", apiResponse.optString("result_code"));
					if (apiResponse.has("message")) {
						jsonResponse.put("message", apiResponse.getString("message"));
					} else {
						jsonResponse.put("message", "Unable to logout");
					}
				}
				}	catch (Exception ex) {
					logger.error("Error during logout: {}", ex.getMessage(), ex);
					SsoConnect.importantMessage("Unable to logout: " + ex.getMessage());
					// The reply is rebuilt from scratch, so it loses the command key. The message
					// is also surfaced through SsoConnect.importantMessage.
					jsonResponse = new JSONObject()
							.put("result", "fail")
							.put("message", ex.getMessage());
				}
			}
			else {
				// Without a logged-in user no API call is made and the local state is left as it
				// is.
				jsonResponse.put("result", "fail").put("message", "Not logged in");
			}
		}
		response.getWriter().write(jsonResponse.toString());

	}
}
