/*
 * Handles a POST that chooses a device approval channel by name. It looks up the configured
 * channel of that type, asks DeviceVerificationUtil to send an approval request through it, and
 * answers in JSON. Every outcome, errors included, goes out with HTTP 200; failures carry
 * "result":"fail" and a message. The shared Configuration's last-active time is stamped on every
 * request.
 */
package com.veltalix.webservers.api;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.sso.apirest.DeviceVerificationUtil;
import com.veltalix.sso.apirest.datatype.DeviceApprovalChannel;
import com.veltalix.sso.apirest.datatype.DeviceVerificationMethod;
import com.veltalix.webservers.config.Configuration;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

@Singleton
public class SelectDeviceApprovalChannelHandler extends HttpServlet {

	public static final Logger logger = LogManager.getLogger(SelectDeviceApprovalChannelHandler.class);
	public static final String API_COMMAND = "select_device_approval_channel";

	private static final long serialVersionUID = 1L;
	private final Configuration configuration;
	private final DeviceVerificationUtil deviceVerificationUtil;

	@Inject
	public SelectDeviceApprovalChannelHandler(Configuration configuration, DeviceVerificationUtil deviceVerificationUtil) {
		this.configuration = configuration;
		this.deviceVerificationUtil = deviceVerificationUtil;
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// This is stamped before the try block, so even a request that fails still counts as
		// activity.
		configuration.setLastActiveTime(System.currentTimeMillis());
		try {
			response.setContentType("application/json");
			response.setStatus(HttpServletResponse.SC_OK);

			String channelName = request.getParameter("channel");
			// Enum.valueOf throws IllegalArgumentException for an unknown name and
			// NullPointerException when the parameter is missing. Both land in the catch, so the
			// "not found" branch below only covers a known constant that has no configured
			// channel.
			DeviceVerificationMethod method = DeviceVerificationMethod.valueOf(channelName);

			DeviceApprovalChannel selectedChannel = configuration.getSelectedDeviceApprovalChannelByType(method);
			if (selectedChannel == null) {
				JSONObject jsonResponse = new JSONObject()
						.put("result", "fail")
						.put("command", API_COMMAND)
						.put("message", "Device verification method " + channelName + " not found");
				response.getWriter().write(jsonResponse.toString());
				return;
			}

			// The request is sent before the success reply is built. If sending throws, the catch
			// reports the exception text instead of success.
			deviceVerificationUtil.sendDeviceApprovalRequest(selectedChannel);

			JSONObject jsonResponse = new JSONObject()
					.put("result", "success")
					.put("command", API_COMMAND)
					.put("action", "require_device_approval")
					.put("channel", channelName);
			response.getWriter().write(jsonResponse.toString());

		} catch (Exception ex) {
			// The status set above stays 200 here, so clients must read "result" to detect the
			// failure.
			logger.error("Error in SelectDeviceApprovalChannelHandler: {}", ex.getMessage(), ex);
			JSONObject errResponse = new JSONObject()
					.put("result", "fail")
					.put("command", API_COMMAND)
					.put("message", ex.getMessage());
			response.getWriter().write(errResponse.toString());
		}
	}
}
