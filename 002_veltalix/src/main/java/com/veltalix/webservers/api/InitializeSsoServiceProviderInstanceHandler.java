/*
 * Handles the POST that binds this instance to an SSO service provider. It calls the initialize
 * API with the request parameters, reloads the provider data through the configuration and
 * decrypts its tree key. If the API returned an auth token and a tree key is now present, it runs
 * the initializor with that token. Only when the initializor returns no error are the returned ids
 * and token stored, the status set to "Ready", the success body written and both servers
 * restarted. Every failure, including any exception, is reported as a 200 JSON reply with result
 * "fail".
 */
package com.veltalix.webservers.api;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.sso.StatusTracker;
import com.veltalix.sso.api.InitializeSsoServiceProviderInstance;
import com.veltalix.sso.api.Initializor;
import com.veltalix.webservers.SSOWebServer;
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
public class InitializeSsoServiceProviderInstanceHandler extends HttpServlet {

	public static final Logger logger = LogManager.getLogger(InitializeSsoServiceProviderInstanceHandler.class);
	private static final long serialVersionUID	= 1L;
	/**
	 * The same key is used to test for the token and to read it, so the two always agree.
	 */
	private static final String AUTH_TOKEN_FIELD = "auth_token";

	private final Configuration configuration;
	private final InitializeSsoServiceProviderInstance initializeSsoServiceProviderInstance;
	private final Initializor initializor;
	private final SSOWebServer ssoWebServer;
	private final StatusTracker statusTracker;

	@Inject
	public InitializeSsoServiceProviderInstanceHandler(
			Configuration configuration,
			InitializeSsoServiceProviderInstance initializeSsoServiceProviderInstance,
			Initializor initializor,
			SSOWebServer ssoWebServer,
			StatusTracker statusTracker
			) {
		this.configuration = configuration;
		this.initializeSsoServiceProviderInstance = initializeSsoServiceProviderInstance;
		this.initializor = initializor;
		this.ssoWebServer = ssoWebServer;
		this.statusTracker = statusTracker;
	}
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		response.setContentType("application/json");
		response.setStatus(HttpServletResponse.SC_OK);
		configuration.setLastActiveTime(System.currentTimeMillis());

		try {
			String locale = request.getParameter("locale");
			String ssoInstanceId = request.getParameter("sso_instance_id");
			String ssoServiceProviderId = request.getParameter("sso_service_provider_id");
			String ssoServiceProviderName = request.getParameter("sso_service_provider_name");
			String username = request.getParameter("username");
			// A username that is null, empty or only whitespace falls back to the configured
			// username.
			if (StringUtils.isBlank(username)) {
				username = configuration.getUsername();
			}

			JSONObject result = initializeSsoServiceProviderInstance.call(username, ssoServiceProviderId, ssoInstanceId, locale);
			// The domain name is stored before the API result is examined, so it stays set even
			// when a later step fails.
			configuration.setDomainName(ssoServiceProviderName);
			// The return value is discarded. getString and getInt on the next lines throw if
			// tree_key or key_type_id is missing, and the catch block turns that into a fail
			// reply.
			configuration.getServiceProviders(username);
			JSONObject ssoServiceProviderData = configuration.getSsoServiceProviderData();
			configuration.decryptAndSetTreeKey(
					ssoServiceProviderData.getString("tree_key"),
					ssoServiceProviderData.getInt("key_type_id"));

			JSONObject jsonResponse = new JSONObject()
					.put("result", "success")
					.put("command", "initialize_sso_service_provider_instance");
			if (result.has(AUTH_TOKEN_FIELD)) {
				// The initializor runs only after the tree key has been decrypted into the
				// configuration; an empty Optional stops here with its own message.
				if (configuration.getTreeKey().isPresent()) {

					// A non-null return is treated as an error message, and nothing from the
					// result is stored in that case.
					String errorMessage = initializor.go(result.optString(AUTH_TOKEN_FIELD));
					if (errorMessage != null) {
						jsonResponse.put("result", "fail")
							.put("message", errorMessage);
						response.getWriter().write(jsonResponse.toString());
					} else {
						if (result.has("sso_service_provider_id")) {
							// Long.valueOf throws on a non-numeric id, and the catch block reports
							// that. By then the initializor has already run.
							this.configuration.setSsoServiceProviderId(Long.valueOf(result.optString("sso_service_provider_id")));
						}
						if (result.has("sso_instance_id")) {
							this.configuration.setSsoInstanceId(Long.valueOf(result.optString("sso_instance_id")));
						}
						this.configuration.setAuthToken(result.optString("auth_token"));
						statusTracker.setOverallStatus("Ready");
						response.getWriter().write(jsonResponse.toString());
						// The success body is written before the servers are restarted.
						ssoWebServer.restartBothServers();
					}
				}	else {
						jsonResponse.put("result", "fail")
							.put("message", "Unable to initialize SSO Connect - tree key is not available.");
						response.getWriter().write(jsonResponse.toString());

				}
			} else {
				jsonResponse.put("result", "fail")
					.put("message", "Unable to initialize SSO Connect - expected " + AUTH_TOKEN_FIELD + " in response but none received.");
				response.getWriter().write(jsonResponse.toString());
			}
		}	catch (Exception ex) {
			// The exception is also passed as the last argument, so log4j records its stack trace
			// along with the message.
			logger.error("Error processing {} request: {}", "initialize_sso_service_provider_instance", ex.getMessage(), ex);
			JSONObject errResponse = new JSONObject()
					.put("result", "fail")
					.put("message", "Unable to initialize SSO Connect: " + ex.getMessage());
			response.getWriter().write(errResponse.toString());
		}
	}



}
