/*
 * Handles the choice of a two-factor channel during login. The channel parameter is turned into a
 * TwoFactorChannelType and the configured channel of that type is looked up.
 * DeviceVerificationUtil then sends the request, and the JSON reply tells the client which step
 * comes next. Every outcome, exceptions included, is a JSON body with status 200 and a result of
 * success or fail.
 */
package com.veltalix.webservers.api;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.proto.Authentication;
import com.veltalix.sso.apirest.DeviceVerificationUtil;
import com.veltalix.sso.apirest.datatype.TwoFactorChannelData;
import com.veltalix.webservers.config.Configuration;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * One instance serves all requests, so per-request data is kept only in local variables.
 */
@Singleton
public class Select2faChannelHandler extends HttpServlet {
    public static final Logger logger = LogManager.getLogger(Select2faChannelHandler.class);

    public static final String API_COMMAND = "select_2fa_channel";
    private static final long serialVersionUID = 1L;
    private final Configuration configuration;
    private final DeviceVerificationUtil deviceVerificationUtil;

    @Inject
    public Select2faChannelHandler(Configuration configuration, DeviceVerificationUtil deviceVerificationUtil) {
        this.configuration = configuration;
        this.deviceVerificationUtil = deviceVerificationUtil;
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        try {
            response.setContentType("application/json");
            response.setStatus(HttpServletResponse.SC_OK);

            configuration.setLastActiveTime(System.currentTimeMillis());

            String nextAction;

            String channelName = request.getParameter("channel");

            // valueOf needs the exact constant name. An unknown or missing channel throws, and the
            // catch below returns the exception message as a fail.
            Authentication.TwoFactorChannelType channelType = Authentication.TwoFactorChannelType.valueOf(channelName);


            TwoFactorChannelData selected2FaChannel = configuration.getTwoFactorChannelByType(channelType);

            // A valid type with no configured channel gets a fail reply naming the channel, and no
            // request is sent.
            if (selected2FaChannel == null) {
                JSONObject jsonResponse = new JSONObject()
                        .put("result", "fail")
                        .put("command", API_COMMAND)
                        .put("message", "2FA method " + channelName + " not found");
                response.getWriter().write(jsonResponse.toString());
                return;
            }

            // This is the next step for non-Duo channels and for Duo when no sub_channel is given.
            nextAction = "require_2fa";

            if (channelType.equals(Authentication.TwoFactorChannelType.TWO_FA_CT_DUO)) {

                String subChannel = request.getParameter("sub_channel");
                // Duo needs a sub_channel before anything is sent; with none, nothing is sent and
                // the action stays require_2fa. "sms" gives require_2fa_for_duo, and any other
                // value gives wait_for_2fa.
                if (subChannel != null) {
                    deviceVerificationUtil.send2faRequest(selected2FaChannel, subChannel);

                    if (subChannel.equals("sms")) {
                        nextAction = "require_2fa_for_duo";
                    } else {
                        nextAction = "wait_for_2fa";
                    }
                }


            } else {
                deviceVerificationUtil.send2faRequest(selected2FaChannel);
            }

            JSONObject jsonResponse = new JSONObject()
                    .put("result", "success")
                    .put("command", API_COMMAND)
                    .put("action", nextAction)
                    .put("channel", channelName);

            response.getWriter().write(jsonResponse.toString());
        } catch (Exception ex) {
            logger.error("Error in Select2faChannelHandler: {}", ex.getMessage(), ex);
            JSONObject errResponse = new JSONObject()
                    .put("result", "fail")
                    .put("command", API_COMMAND)
                    .put("message", ex.getMessage());
            response.getWriter().write(errResponse.toString());
        }

    }
}
