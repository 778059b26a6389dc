/*
 * Answers any request with the plain text "Log File: " and status 200, then marks it handled. It
 * reads no request data and touches no shared state.
 */
package com.veltalix.webservers.api;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class LogFileHandler extends AbstractHandler {

	public void handle(String target,
			Request baseRequest,
			HttpServletRequest request,
			HttpServletResponse response)
			throws IOException, ServletException {

		response.setContentType("text/plain");
		response.setStatus(HttpServletResponse.SC_OK);

		response.getWriter().write("Log File: ");
		baseRequest.setHandled(true);
	}
}
