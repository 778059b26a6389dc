package com.veltalix.webservers;

import com.veltalix.sso.StatusTracker;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Answers /ping on both servers with the StatusTracker JSON, always with status 200. It does not
 * touch the admin session.
 */
public class PingHandler extends AbstractHandler {

	private final StatusTracker statusTracker;

	public PingHandler(StatusTracker statusTracker) {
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
		response.getWriter().write(statusTracker.toString());
	}
}
