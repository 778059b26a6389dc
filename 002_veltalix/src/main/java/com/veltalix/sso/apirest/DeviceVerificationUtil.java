/*
 * Builds the callback objects used for the two-factor and device-approval steps of a login, then
 * drives them. initialize2faRequest turns each channel of a LoginResponse into a
 * TwoFactorChannelData whose lambdas send pushes, validate a code and report expiry.
 * send2faRequest and verify2FA only invoke those lambdas. The validation reply travels back
 * through the shared field twoFAValidateResponse, which initialize2faRequest resets. Device
 * approval follows the same pattern. initializeDeviceApprovalRequest builds on-prem or cloud
 * channels, sendDeviceApprovalRequest runs a channel's request callback, and
 * verifyDeviceApprovalCode runs its code callback.
 */
package com.veltalix.sso.apirest;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.protobuf.ByteString;
import com.veltalix.proto.Authentication;
import com.veltalix.proto.Authentication.DeviceVerificationRequest;
import com.veltalix.proto.Authentication.DeviceVerificationResponse;
import com.veltalix.proto.Authentication.LoginResponse;
import com.veltalix.proto.Authentication.TwoFactorChannelInfo;
import com.veltalix.proto.Authentication.TwoFactorChannelType;
import com.veltalix.proto.Authentication.TwoFactorExpiration;
import com.veltalix.proto.Authentication.TwoFactorPushType;
import com.veltalix.proto.Authentication.TwoFactorSendPushRequest;
import com.veltalix.proto.Authentication.TwoFactorValidateRequest;
import com.veltalix.proto.Authentication.TwoFactorValidateResponse;
import com.veltalix.proto.Authentication.ValidateDeviceVerificationCodeRequest;
import com.veltalix.sso.SsoConnect;
import com.veltalix.sso.api.APIHost;
import com.veltalix.sso.apirest.datatype.DeviceApprovalChannel;
import com.veltalix.sso.apirest.datatype.DeviceVerificationMethod;
import com.veltalix.sso.apirest.datatype.KeeperApiException;
import com.veltalix.sso.apirest.datatype.TwoFactorChannelData;
import com.veltalix.typesafety.BuildProperties;
import com.veltalix.webservers.config.Configuration;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

@Singleton
public class DeviceVerificationUtil
{
    private static final Logger logger = LogManager.getLogger(DeviceVerificationUtil.class);

    /**
     * These are the sub-channel names send2faRequest accepts for a Duo channel. Each one maps to a
     * single Duo push type.
     */
    public static final String DUO_PUSH = "push";
    public static final String DUO_SMS = "sms";
    public static final String DUO_VOICE = "voice";

    private final APIClient apiClient;
    private final APIHost apiHost;
    private final Configuration configuration;
    private final BuildProperties buildProperties;
    private final RequestDeviceVerification requestDeviceVerification;

    private final TwoFASendPush twoFASendPush;
    private final TwoFAValidate twoFAValidate;

    /**
     * The code lambda from initialize2faRequest writes this field and verify2FA reads it. Because
     * the class is a singleton, every caller shares it, and it stays null when validation threw or
     * never ran.
     */
    private Authentication.TwoFactorValidateResponse twoFAValidateResponse = null;

    @Inject
    public DeviceVerificationUtil(
        APIClient apiClient,
        APIHost apiHost,
        BuildProperties buildProperties,
        Configuration configuration,
        RequestDeviceVerification requestDeviceVerification,
        TwoFASendPush twoFASendPush,
        TwoFAValidate twoFAValidate
    )
    {
        this.apiClient = apiClient;
        this.apiHost = apiHost;
        this.buildProperties = buildProperties;
        this.configuration = configuration;
        this.requestDeviceVerification = requestDeviceVerification;
        this.twoFASendPush = twoFASendPush;
        this.twoFAValidate = twoFAValidate;
    }

    // 2fa
    public List<TwoFactorChannelData> initialize2faRequest(LoginResponse loginResponse) throws KeeperApiException
    {
        // Both the push requests and the validate requests built below ask for this five-minute
        // expiry.
        TwoFactorExpiration tfaExpiration = TwoFactorExpiration.TWO_FA_EXP_5_MINUTES;
        List<TwoFactorChannelData> channels = new ArrayList<>();
        // The same push-type array is handed to every TwoFactorChannelData together with that
        // channel's info.
        TwoFactorPushType[] pushTypes = {
            TwoFactorPushType.TWO_FA_PUSH_SMS,
            TwoFactorPushType.TWO_FA_PUSH_KEEPER,
            TwoFactorPushType.TWO_FA_PUSH_DNA,
            TwoFactorPushType.TWO_FA_PUSH_DUO_PUSH,
            TwoFactorPushType.TWO_FA_PUSH_DUO_TEXT,
            TwoFactorPushType.TWO_FA_PUSH_DUO_CALL
        };

        // Clearing the field here stops verify2FA from returning a result left over from an
        // earlier login.
        twoFAValidateResponse = null;

        // The lambdas below read the token back from configuration with Optional.get() when they
        // run. So a token must already be stored, or supplied here, before any push or validation
        // is attempted. An empty token keeps whatever was saved before.
        if (!loginResponse.getEncryptedLoginToken().isEmpty()) {
            configuration.setEncryptedLoginToken(loginResponse.getEncryptedLoginToken().toByteArray());
        }

        for (TwoFactorChannelInfo channel: loginResponse.getChannelsList()) {
            channels.add(new TwoFactorChannelData(pushTypes, channel,
                pushType -> {
                    try {
                        logger.debug("Sending 2fa request via {}", pushType.toString());

                        // Send a 2fa request via the given push type on this channel
                        TwoFactorSendPushRequest request = TwoFactorSendPushRequest.newBuilder()
                            .setEncryptedLoginToken(
                                ByteString.copyFrom(configuration.getEncryptedLoginToken().get()))
                            .setPushType(pushType)
                            .setChannelUid(channel.getChannelUid())
                            .setExpireIn(tfaExpiration)
                            .build();

                        // A null reply, or any result other than "success", is only logged. The
                        // lambda does not throw, so send2faRequest's caller sees no failure.
                        JSONObject response = twoFASendPush.call(request);
                        
                        if (response != null) {
                            if ("success".equals(response.optString("result"))) {
                                logger.debug("2FA request sent via {}", channel.getChannelType().toString());
                            } else {
                                logger.error("ERROR sending 2FA request: {}", response.getString("message"));
                            }
                        } else {
                            logger.error("Unknown error requesting 2FA");
                        }
                    } catch (KeeperApiException kex) {
                        // The exception is printed and logged, then swallowed, so the push simply
                        // appears to have been sent.
                        String msg = "Exception in 2FA request: " + kex.getMessage();
                        System.out.println(msg);
                        logger.error(msg, kex.getMessage(), kex);
                    }
                },
                code -> {
                    try {
                        // The value type is derived from the channel through
                        // TwoFactorChannelData.getValueType, so the code is validated as that
                        // channel's kind of value.
                        TwoFactorValidateRequest request = TwoFactorValidateRequest.newBuilder()
                            .setEncryptedLoginToken(ByteString.copyFrom(configuration.getEncryptedLoginToken().get()))
                            .setValueType(TwoFactorChannelData.getValueType(channel))
                            .setValue(code)
                            .setChannelUid(channel.getChannelUid())
                            .setExpireIn(tfaExpiration)
                            .build();

                        // The reply is stored rather than returned, because the lambda has no
                        // return value; verify2FA picks it up. On an exception the field keeps its
                        // previous value.
                        twoFAValidateResponse = twoFAValidate.call(request);
                    } catch (KeeperApiException kex) {
                        System.out.println("Error: " + kex.getMessage());
                        logger.error("Exception in 2FA validation: {}",
                                     kex.getMessage(),
                                     kex);
                    }
                },
                expiration -> {
                    try {
                        // Expiry is only announced to the user; no state changes.
                        SsoConnect.importantMessage("2FA expiration received: " + expiration);
                    } catch (Exception ex) {
                        System.out.println("Error: " + ex.getMessage());
                        logger.error("Exception in 2FA validation: ",
                                     ex.getMessage(),
                                     ex);
                    }
                }
            ));
        }

        return channels;
    }
    
    public TwoFactorChannelData send2faRequest(
        TwoFactorChannelData channel
    ) throws KeeperApiException
    {
        return send2faRequest(channel, null);
    }

    public TwoFactorChannelData send2faRequest(
        TwoFactorChannelData channel,
        String subChannel
    ) throws KeeperApiException
    {
        // A Duo channel offers push, text and call, so the caller must pick one. For example,
        // subChannel "sms" sends TWO_FA_PUSH_DUO_TEXT. An empty or unrecognised sub-channel throws
        // before anything is sent.
        if (channel.getChannel().getChannelType().equals(TwoFactorChannelType.TWO_FA_CT_DUO)) {
            if (StringUtils.isEmpty(subChannel)) {
                throw new KeeperApiException("Can't send Duo request without a sub_channel", null);
            } else {
                switch (subChannel) {
                    case DUO_PUSH:
                        channel.getSendPushFn().accept(TwoFactorPushType.TWO_FA_PUSH_DUO_PUSH);
                        break;
                    case DUO_SMS:
                        channel.getSendPushFn().accept(TwoFactorPushType.TWO_FA_PUSH_DUO_TEXT);
                        break;
                    case DUO_VOICE:
                        channel.getSendPushFn().accept(TwoFactorPushType.TWO_FA_PUSH_DUO_CALL);
                        break;
                    default:
                        throw new KeeperApiException("Duo sub_channel '" + subChannel + "' is unknown", null);
                }

                return channel;
            }
        } else {
            // For a channel that is not Duo, the subChannel argument is ignored and each push type
            // reported by getAvailablePushes is sent in turn.
            for (TwoFactorPushType pushType: channel.getAvailablePushes()) {
                channel.getSendPushFn().accept(pushType);
            }
        
            return channel;
        }
    }

    public TwoFactorValidateResponse verify2FA(
        String code,
        TwoFactorChannelData channel,
        LoginResponse loginResponse
    ) throws KeeperApiException
    {
        // The code lambda stores its reply in twoFAValidateResponse, so the value read on the next
        // line is whatever that call left there. It is null if validation failed after a fresh
        // initialize.
        channel.getSendCodeFn().accept(code);

        return twoFAValidateResponse;
    }

    // device approval
    public DeviceApprovalChannel sendDeviceApprovalRequest(
        DeviceApprovalChannel channel
    )
    {
        // The settings object starts with verificationNeeded true. The on-prem email callback
        // mutates it in place to false when the server reports the device already verified.
        JSONObject approvalSettings = new JSONObject()
            .put("verificationNeeded", true);

        channel.getSendApprovalRequestFn().accept(approvalSettings);

        return channel;
    }
    
    public List<DeviceApprovalChannel> initializeDeviceApprovalRequest(
        String username,
        byte[] encryptedLoginToken,
        boolean isCloud
    ) throws KeeperApiException
    {
        List<DeviceApprovalChannel> channels = new ArrayList<>();

        // On-prem builds a single email channel. Cloud builds KeeperPush followed by
        // AdminApproval, and only the email channel gets a code callback.
        if (!isCloud) {
            // ON PREM
            //   1 - Email Verification Code

            // Email Verification Code
            channels.add(new DeviceApprovalChannel(
                DeviceVerificationMethod.Email,
                settings -> {
                    try {
                        DeviceVerificationResponse response =
                            requestDeviceVerification.call(
                                username,
                                DeviceVerificationMethod.Email.toString(),
                                configuration.getMessageSessionUid());

                        // A non-null reply is treated as "already verified". The device token it
                        // carries, if any, is saved, and no email prompt is printed.
                        if (response != null) {
                            logger.debug("Device verification requested, but device already verified.");

                            settings.put("verificationNeeded", false);

                            if (!response.getEncryptedDeviceToken().isEmpty()) {
                                configuration.setPlatformDeviceToken(response.getEncryptedDeviceToken().toByteArray());
                            }

                            return;
                        }

	                       // This is reached only when requestDeviceVerification returned null,
	                       // meaning an emailed code is now expected.
	                       System.out.println("Please check your email (" +
	                               username + ") for a device verification code");
                    } catch (KeeperApiException kex) {
                        String msg = "Exception in device approval: " + kex.getMessage();
                        System.out.println(msg);
                        logger.error(msg,
                                     kex.getMessage(),
                                     kex);
                    }
                },
                code -> {
                    try {
                        ValidateDeviceVerificationCodeRequest request =
                            ValidateDeviceVerificationCodeRequest.newBuilder()
                                .setClientVersion(buildProperties.getClientVersion())
                                .setVerificationCode(code)
                                .setUsername(username)
                                .build();

                        // No parser and an empty session token are passed: only whether the call
                        // throws matters, since validation happens before any session exists.
                        apiClient.callKeeperApi(
                            "authentication/validate_device_verification_code",
                            request.toByteString(),
                            null,
                            new byte[0]);
                    } catch (KeeperApiException kex) {
                        System.out.println("Error: " + kex.getMessage());
                        logger.error("Exception in device approval: ",
                                     kex.getMessage(),
                                     kex);
                        // Wrapping the checked exception in an unchecked one lets a refused code
                        // escape the callback to the caller of verifyDeviceApprovalCode.
                        throw new UncheckedIOException(kex.getMessage(), kex);
                    }
                },
                null
            ));
        } else {
            // CLOUD
            //   1 - Keeper Push Approval
            //   2 - Admin Approval

            // Keeper Push Approval
            channels.add(new DeviceApprovalChannel(
                DeviceVerificationMethod.KeeperPush,
                settings -> {
                    try {
                        // This uses the encryptedLoginToken argument rather than the one in
                        // configuration. Unlike the 2fa pushes, it sets no channel uid and no
                        // expiry.
                        TwoFactorSendPushRequest request = TwoFactorSendPushRequest.newBuilder()
                            .setEncryptedLoginToken(ByteString.copyFrom(encryptedLoginToken))
                            .setPushType(TwoFactorPushType.TWO_FA_PUSH_KEEPER)
                            .build();

                        apiClient.callKeeperApi(
                            "authentication/2fa_send_push",
                            request.toByteString(),
                            null,
                            new byte[0]);
                    } catch (KeeperApiException kex) {
                        // A failed push is only logged, so sendDeviceApprovalRequest still returns
                        // normally.
                        logger.error("Exception in device approval: ",
                                     kex.getMessage(),
                                     kex);
                    }
                },
                null,
                null
            ));

            // Admin Approval
            channels.add(new DeviceApprovalChannel(
                DeviceVerificationMethod.AdminApproval,
                settings -> {
                    try {
                        // The device token comes from
                        // configuration.getPlatformDeviceToken(apiClient, apiHost) through
                        // Optional.get(), so this request cannot be built without a stored or
                        // obtainable token. The approval notice is requested over email.
                        DeviceVerificationRequest request = DeviceVerificationRequest.newBuilder()
                            .setUsername(username)
                            .setVerificationChannel("email")
                            .setEncryptedDeviceToken(ByteString.copyFrom(
                                configuration.getPlatformDeviceToken(
                                    apiClient, apiHost).get()
                            ))
                            .setClientVersion(buildProperties.getClientVersion())
                            .setMessageSessionUid(ByteString.copyFrom(configuration.getMessageSessionUid()))
                            .build();

                        apiClient.callKeeperApi(
                            "authentication/request_device_admin_approval",
                            request.toByteString(),
                            null,
                            new byte[0]);
                    } catch (KeeperApiException kex) {
                        logger.error("Exception in device approval: ",
                                     kex.getMessage(),
                                     kex);
                    }
                },
                null,
                null
            ));
        }

        return channels;
    }

    /**
     * Only the on-prem email channel is built with a code callback. That callback throws an
     * UncheckedIOException when the code is refused.
     */
    public void verifyDeviceApprovalCode(
        String code,
        DeviceApprovalChannel channel,
        LoginResponse loginResponse
    ) throws KeeperApiException
    {
        channel.getValidateCodeFn().accept(code);
    }
}
