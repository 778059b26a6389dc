/*
 * Returns the SSO service providers for the logged-in user as JSON, after asking the network
 * monitor whether the remote service is reachable. Status 200 and the handled flag are set before
 * any check, so every outcome is a 200 reply. Failures get a JSON body with result_code "fail" and
 * a message. On success the API response is written unchanged, after its tree_key has been passed
 * to the configuration for decryption.
 */
package com.veltalix.webservers.api;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.sso.api.GetSsoServiceProviders;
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

@Singleton
public class GetSsoServiceProvidersHandler extends AbstractHandler {

	private static final Logger logger = LogManager.getLogger(GetSsoServiceProvidersHandler.class);
	private final Configuration configuration;
	private final GetSsoServiceProviders getSsoServiceProviders;
	private final NetworkMonitor networkMonitor;

	@Inject
	public GetSsoServiceProvidersHandler(
			Configuration configuration,
			GetSsoServiceProviders getSsoServiceProviders,
			NetworkMonitor networkMonitor
			) {
		this.configuration = configuration;
		this.getSsoServiceProviders = getSsoServiceProviders;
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
		configuration.setLastActiveTime(System.currentTimeMillis());

		boolean keeperappIsAvailable = false;
		try {
			// The monitor is looked up by this exact name. An exception from it ends the request
			// with the exception text as the message, while a plain false result gives the fixed
			// "Unable to contact" message below.
			keeperappIsAvailable = networkMonitor.getIsAvailable("Keeperapp service monitor");
		} catch (NetworkMonitorException ex) {
			logger.error("Unable to get SSO Service Providers from Keeper: {}", ex.getMessage());
			response.getWriter().write(
					new JSONObject()
							.put("result_code", "fail")
							.put("message", ex.getMessage())
							.toString());
			return;
		}
		if (!keeperappIsAvailable) {
			response.getWriter().write(
					new JSONObject()
							.put("result_code", "fail")
							.put("message", "Unable to contact Keeper")
							.toString());
		}	else {

			if (configuration.isLoggedIn()) {
				JSONObject apiResponse = getSsoServiceProviders.call(configuration.getUsername());
				// TODO handle error
				configuration.decryptAndSetTreeKey(apiResponse.optString("tree_key"));
				response.getWriter().write(apiResponse.toString());
			}
			else {
				// This covers the case where the service is reachable but no user is logged in.
				response.getWriter().write(
						new JSONObject()
								.put("result_code", "fail")
								.put("message", "Please login")
								.toString());
			}
		}
	}
}
