/*
 * Asks the authentication service to verify a device for a given username over a named
 * verification channel. A protobuf request is built with the client version, username and channel,
 * plus an optional message session uid and an optional encrypted device token from configuration.
 * The request is serialized and sent through the API client with the current session token, and
 * the reply is parsed into a response.
 */
package com.veltalix.sso.apirest;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.protobuf.ByteString;
import com.veltalix.proto.Authentication.DeviceVerificationRequest;
import com.veltalix.proto.Authentication.DeviceVerificationResponse;
import com.veltalix.sso.api.APIHost;
import com.veltalix.sso.api.BaseKeeperCommand;
import com.veltalix.sso.apirest.datatype.KeeperApiException;
import com.veltalix.typesafety.BuildProperties;
import com.veltalix.webservers.config.Configuration;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One injected instance is shared; it keeps no per-call state beyond its injected collaborators.
 */
@Singleton
public class RequestDeviceVerification extends BaseKeeperCommand {

    private static final Logger logger = LogManager.getLogger(RequestDeviceVerification.class);
    public static final int VERSION_1 = 1;

    private final APIHost apiHost;
    private final BuildProperties buildProperties;
    private final Configuration configuration;

    @Inject
    public RequestDeviceVerification(APIClient apiClient,
                                     APIHost apiHost,
                                     BuildProperties buildProperties,
                                     Configuration configuration) {
        super(apiClient);
        this.apiHost = apiHost;
        this.buildProperties = buildProperties;
        this.configuration = configuration;
    }

    public DeviceVerificationResponse call(final String username,
                                           final String verificationChannel) throws KeeperApiException {

        // Passing null here means the request carries no message session uid field at all.
        return call(username, verificationChannel, null);
    }

    public DeviceVerificationResponse call(final String username,
                                           final String verificationChannel,
                                           final byte[] messageSessionUid) throws KeeperApiException {
        final DeviceVerificationRequest.Builder builder = DeviceVerificationRequest.newBuilder()
                .setClientVersion(buildProperties.getClientVersion())
                .setUsername(username)
                .setVerificationChannel(verificationChannel);

        // The guard keeps a null array away from ByteString.copyFrom, which cannot copy null; the
        // uid field then stays at its protobuf default.
        if(null != messageSessionUid) {
            builder.setMessageSessionUid(ByteString.copyFrom(messageSessionUid));
        }

        // The token is looked up on every call using the client and host, so an absent token just
        // leaves the field unset rather than failing.
        final Optional<byte[]> encryptedDeviceToken = configuration.getPlatformDeviceToken(apiClient, apiHost);
        if(encryptedDeviceToken.isPresent()) {
            builder.setEncryptedDeviceToken(ByteString.copyFrom(encryptedDeviceToken.get()));
        }

        // The parser method reference decodes the reply bytes, and the session token is read at
        // call time, not cached.
        return apiClient.callKeeperApi("authentication/request_device_verification", builder.build().toByteString(),
                DeviceVerificationResponse::parseFrom, configuration.getSessionToken());
    }
}
