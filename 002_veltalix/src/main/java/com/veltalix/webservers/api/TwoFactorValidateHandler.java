/*
 * Validates a second-factor code. It reads the "code" and "channel" parameters, finds the
 * configured channel of that type, and wraps the code with the stored encrypted login token in a
 * protobuf TwoFactorValidateRequest sent through TwoFAValidate. A non-empty token in the reply
 * replaces the stored token in Configuration, and the client is told to start login; otherwise it
 * gets "invalid_code". Any exception is logged and answered with a fixed message, still with
 * status 200.
 */
package com.veltalix.webservers.api;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.protobuf.ByteString;
import com.veltalix.proto.Authentication;
import com.veltalix.sso.apirest.TwoFAValidate;
import com.veltalix.sso.apirest.datatype.TwoFactorChannelData;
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
public class TwoFactorValidateHandler extends HttpServlet {

	public static final Logger logger = LogManager.getLogger(TwoFactorValidateHandler.class);
	public static final String API_COMMAND = "authentication/2fa_validate";
	private static final long serialVersionUID = 1L;
	private final Configuration configuration;
	private final TwoFAValidate twoFaValidate;

	@Inject
	public TwoFactorValidateHandler(Configuration configuration, TwoFAValidate twoFaValidate) {
		this.configuration = configuration;
		this.twoFaValidate = twoFaValidate;
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		try {
			response.setContentType("application/json");
			response.setStatus(HttpServletResponse.SC_OK);
			configuration.setLastActiveTime(System.currentTimeMillis());
			String code = request.getParameter("code");
			String channelName = request.getParameter("channel");
			// An unknown or missing channel name throws here and ends in the catch with the
			// generic invalid-code message.
			Authentication.TwoFactorChannelType channelType = Authentication.TwoFactorChannelType.valueOf(channelName);
			TwoFactorChannelData channel = configuration.getTwoFactorChannelByType(channelType);

			logger.debug("2FA validate: {} / {}", channel.getChannel().getChannelName(), channelType.toString());

			// An empty or null code is sent with value type TWO_FA_CODE_NONE, and any other code
			// uses the type derived from the channel. The expiry is always five minutes. Generated
			// protobuf setters reject null, so a missing code parameter throws in setValue and
			// reaches the catch.
			Authentication.TwoFactorValidateRequest.Builder builder = Authentication.TwoFactorValidateRequest.newBuilder()
					.setEncryptedLoginToken(ByteString.copyFrom(configuration.getEncryptedLoginToken().get()))
					.setValue(code)
					.setValueType(StringUtils.isEmpty(code) ? Authentication.TwoFactorValueType.TWO_FA_CODE_NONE: TwoFactorChannelData.getValueType(channel.getChannel()))
					.setExpireIn(Authentication.TwoFactorExpiration.TWO_FA_EXP_5_MINUTES);
			if (channel != null) {
				builder.setChannelUid(channel.getChannel().getChannelUid());
			}
			Authentication.TwoFactorValidateRequest apiRequest = builder.build();

			Authentication.TwoFactorValidateResponse twoFaResponse = twoFaValidate.call(apiRequest);

			JSONObject jsonResponse;
			// Success is judged only by whether a new token came back. Storing it overwrites the
			// previous token, so later calls that read getEncryptedLoginToken use the upgraded
			// one.
			if (!twoFaResponse.getEncryptedLoginToken().isEmpty()) {
				configuration.setEncryptedLoginToken(twoFaResponse.getEncryptedLoginToken().toByteArray());
				jsonResponse = new JSONObject()
						.put("result", "success")
						.put("command", API_COMMAND)
						.put("action", "start_login");
			} else {
				jsonResponse = new JSONObject()
						.put("result", "fail")
						.put("command", API_COMMAND)
						.put("message", "invalid_code");
			}
			response.getWriter().write(jsonResponse.toString());
		} catch (Exception ex) {
			logger.error("Error in TwoFactorValidateHandler: {}", ex.getMessage(), ex);
			// The exception text is only logged; the client always sees this fixed message,
			// whatever the cause.
			String msg = "2FA code is invalid";
			JSONObject errResponse = new JSONObject()
					.put("result", "fail")
					.put("command", API_COMMAND)
					.put("message", msg);
			response.getWriter().write(errResponse.toString());
		}
	}
}
