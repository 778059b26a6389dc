package com.veltalix.webservers.api;

import com.google.inject.Inject;
import com.veltalix.sso.SamlResponseTracker;
import com.veltalix.webservers.config.Configuration;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers /debug with the SAML messages kept by SamlResponseTracker, oldest first, as
 * {"messages":[...]}. With the parameter clear=true the history is emptied first.
 */
public class SamlResponseDebuggerHandler extends AbstractHandler {

	private final Configuration configuration;
	private final SamlResponseTracker samlResponseTracker;

	@Inject
	public SamlResponseDebuggerHandler(Configuration configuration, SamlResponseTracker samlResponseTracker) {
		this.configuration = configuration;
		this.samlResponseTracker = samlResponseTracker;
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

		if ("true".equals(request.getParameter("clear"))) {
			samlResponseTracker.clearMessages();
		}
		response.getWriter().write(new JSONObject().put("messages", new JSONArray(samlResponseTracker.getMessages())).toString());
	}
}
