/*
 * Jetty handler that answers any request with an empty JSON object and then restarts both servers.
 * The reply is written and the request marked handled before the restart call, so the client is
 * answered first.
 */
package com.veltalix.webservers.api;

import com.veltalix.webservers.SSOWebServer;
import com.veltalix.webservers.config.Configuration;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.json.JSONObject;

public class RestartHandler extends AbstractHandler {
    private final Configuration configuration;
    private final SSOWebServer ssoWebServer;

    public RestartHandler(Configuration configuration, SSOWebServer ssoWebServer) {
        this.configuration = configuration;
        this.ssoWebServer = ssoWebServer;
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        response.setContentType("application/json");
        response.setStatus(HttpServletResponse.SC_OK);

        // Recorded as activity in the same way as the other API calls.
        configuration.setLastActiveTime(System.currentTimeMillis());

        JSONObject jsonResponse = new JSONObject();
        // The body is always the text {} with status 200.
        response.getWriter().write(jsonResponse.toString());
        baseRequest.setHandled(true);

        ssoWebServer.restartBothServers();
    }
}
