/*
 * Runs a full sync on every request, in the request thread, then records the activity time and
 * replies 204 with no body. The sync runs first, so an exception from it leaves the activity time
 * unchanged and the request not marked handled.
 */
package com.veltalix.webservers.api;

import com.veltalix.sso.api.SsoSync;
import com.veltalix.webservers.config.Configuration;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class FullSyncHandler extends AbstractHandler {

	private final Configuration configuration;
	private final SsoSync ssoSync;

	public FullSyncHandler(Configuration configuration, SsoSync ssoSync) {
		this.configuration = configuration;
		this.ssoSync = ssoSync;
	}
	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		ssoSync.fullSync();
		configuration.setLastActiveTime(System.currentTimeMillis());
		response.setContentType("application/json");
		// With 204 no body is written, so the JSON content type describes an empty reply.
		response.setStatus(HttpServletResponse.SC_NO_CONTENT);
		baseRequest.setHandled(true);
	}
}
