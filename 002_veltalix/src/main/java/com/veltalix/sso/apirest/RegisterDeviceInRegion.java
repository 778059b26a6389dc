/*
 * Registers an existing encrypted device token in the current region. It sends that token with the
 * configured EC public key, client version and instance-based device name to
 * authentication/register_device_in_region. It returns true only when the call completes without
 * an exception and makes a single attempt. On a 403 "different public key" reply it clears the
 * stored device token, encryption key and login token and returns false, leaving any retry to the
 * caller. Other API errors and a missing key show a message and also return false.
 */
package com.veltalix.sso.apirest;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.protobuf.ByteString;
import com.veltalix.encryption.EncryptionUtil;
import com.veltalix.proto.Authentication.RegisterDeviceInRegionRequest;
import com.veltalix.sso.SsoConnect;
import com.veltalix.sso.api.APIHost;
import com.veltalix.sso.api.BaseKeeperCommand;
import com.veltalix.sso.apirest.datatype.KeeperApiException;
import com.veltalix.typesafety.BuildProperties;
import com.veltalix.webservers.config.Configuration;

import java.security.KeyPair;
import java.security.interfaces.ECPublicKey;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Singleton
public class RegisterDeviceInRegion extends BaseKeeperCommand
{
    private static final Logger logger = LogManager.getLogger(RegisterDeviceInRegion.class);

    @Inject
    public RegisterDeviceInRegion()
    {
        // The base command gets null, because call is static and receives its APIClient as an
        // argument.
        super(null);
    }

    public static boolean call(
        byte[] encryptedDeviceToken,
        Configuration configuration,
        BuildProperties buildProperties,
        APIClient apiClient,
        APIHost apiHost
    )
    {
        Optional<KeyPair> encryptionKey = configuration.getEncryptionKey();

        if (encryptionKey.isPresent()) {
            RegisterDeviceInRegionRequest request = RegisterDeviceInRegionRequest.newBuilder()
                .setEncryptedDeviceToken(ByteString.copyFrom(encryptedDeviceToken))
                .setClientVersion(buildProperties.getClientVersion())
                .setDeviceName("SSO Connect " + configuration.getSsoInstanceId())
                .setDevicePublicKey(ByteString.copyFrom(
                    EncryptionUtil
                        .getEcPublicKeyBytes((ECPublicKey) encryptionKey.get().getPublic())))
                .build();

            try {
                // No parser is given, so the reply body is ignored. Reaching the next line is what
                // counts as success.
                apiClient.callKeeperApi("authentication/register_device_in_region",
                                        request.toByteString(),
                                        null,
                                        new byte[0]);

                    logger.debug("Registered device in region.");

                    return true;
            } catch (KeeperApiException kex) {
                // Only this exact 403 message resets the stored credentials. Any other failure
                // leaves configuration untouched.
                if (kex.getHttpResponseCode() == 403 &&
                    kex.getMessage().startsWith("exists: different public key")) {
                    System.out.println("\nInvalid public key.  Resetting and trying again");
                    configuration.setPlatformDeviceToken(null);
                    configuration.setEncryptionKey(null);
                    configuration.setEncryptedLoginToken(null);
                } else {
                    logger.error(kex.getMessage());
                    SsoConnect.importantMessage("Unable to register this device in region with Keeper.  You will be unable to login.\n  Please check your connection to veltalix.com");
                }
            }
        } else {
            SsoConnect.importantMessage("Unable to register device in region with Keeper due to a missing encryption key.  You will be unable to login.\n  Please check your connection to veltalix.com");
        }

        // Every failure path ends here: the key conflict, other API errors and a missing key.
        return false;
    }
}
