/*
 * Reports a status snapshot as JSON: the instance id, client version, host validity, whether the
 * remote service is reachable, and the build environment when one is set. A monitor exception does
 * not stop the reply: it is logged and the connection flag stays false. When no user is logged in,
 * result_code "re_login" is added, and the other fields are still returned.
 */
package com.veltalix.webservers.api;

import com.google.inject.Inject;
import com.veltalix.sso.StatusTracker;
import com.veltalix.typesafety.BuildProperties;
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

public class KeeperappStatusHandler extends AbstractHandler {

	private static final Logger logger = LogManager.getLogger(KeeperappStatusHandler.class);
	
	private final Configuration configuration;
	private final BuildProperties buildProperties;
	private final NetworkMonitor networkMonitor;
	private final StatusTracker statusTracker;

	@Inject
	public KeeperappStatusHandler(
			Configuration configuration,
			BuildProperties buildProperties,
			StatusTracker statusTracker,
			NetworkMonitor networkMonitor
			) {
		this.configuration = configuration;
		this.buildProperties = buildProperties;
		this.networkMonitor = networkMonitor;
		this.statusTracker = statusTracker;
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
			// This is the same monitor name the other handlers use, so they all report on one
			// monitored service.
			keeperappIsAvailable = networkMonitor.getIsAvailable("Keeperapp service monitor");
		} catch ( NetworkMonitorException ex) {
			logger.error("Unable to get status of {}: {}", "Keeperapp service monitor", ex.getMessage());
		}

		JSONObject jsonResponse = new JSONObject()
				.put( "sso_instance_id", configuration.getSsoInstanceId())
				.put("version", buildProperties.getClientVersion())
				.put("valid_host", statusTracker.getHostIsValid())
				.put("keeperapp_connection", keeperappIsAvailable)
				.putOpt("environment", buildProperties.getProperty("environment"));
		// The trace line is logged before result_code is added, so it never shows "re_login".
		logger.trace("KeeperappStatus Properties: " + jsonResponse.toString());

		if (!configuration.isLoggedIn()) {
			jsonResponse.put("result_code", "re_login");
		}
		response.getWriter().write(jsonResponse.toString());
	}
}
