/*
 * Servlet whose POST records activity and returns JSON with result success and action set to the
 * configuration's current two-factor push response.
 */
package com.veltalix.webservers.api;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.webservers.config.Configuration;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.json.JSONObject;

@Singleton
public class Confirm2FAHandler extends HttpServlet {

	private static final long serialVersionUID = 1L;

    private final Configuration configuration;
    
    @Inject
    public Confirm2FAHandler(final Configuration configuration) {
    	this.configuration = configuration;
	}
    
    @Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
        
    	// Built before the try, so the failure path can overwrite result and add result_code fail
    	// and a Please login message.
    	JSONObject jsonResponse = new JSONObject().put("result", "success");
    	
		try {
	        response.setContentType("application/json");
	        response.setStatus(HttpServletResponse.SC_OK);
	        configuration.setLastActiveTime(System.currentTimeMillis());
	        String status = configuration.get2faPushResponse();
	        
	        // A null push response drops the action key, because org.json's put removes a key
	        // given null.
	        jsonResponse.put("action", status);
	        response.getWriter().write(jsonResponse.toString());
		} catch(Exception ex) {
			// Any exception in the try, such as from the push response lookup, yields this fail
			// object instead of the success reply.
			response.getWriter().write(jsonResponse.put("result", "fail").put("result_code", "fail")
			.put("message", "Please login")
	        .toString());
		}
	}


}
