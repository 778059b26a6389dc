/*
 * Registers this install as a device with the server. It sends the configured EC public key, the
 * client version and a name built from the SSO instance id to authentication/register_device, then
 * saves the returned encrypted device token in Configuration and returns it. When the server
 * answers 403 with one of two public-key messages, the stored device token, encryption key and
 * login token are cleared and the loop tries again, up to five passes. Any other API error, or a
 * missing encryption key, returns empty at once after telling the user.
 */
package com.veltalix.sso.apirest;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.protobuf.ByteString;
import com.veltalix.encryption.EncryptionUtil;
import com.veltalix.proto.Authentication.Device;
import com.veltalix.proto.Authentication.DeviceRegistrationRequest;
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
import org.bouncycastle.util.encoders.Hex;

@Singleton
public class RegisterDevice extends BaseKeeperCommand
{
    private static final Logger logger = LogManager.getLogger(RegisterDevice.class);

    @Inject
    public RegisterDevice()
    {
        // No APIClient is kept, because call is static and takes all its collaborators as
        // arguments.
        super(null);
    }

    public static Optional<byte[]> call(
        Configuration configuration,
        BuildProperties buildProperties,
        APIClient apiClient,
        APIHost apiHost
    )
    {
        int i = 0;

        // The counter advances only after a public-key 403. For example, five "different public
        // key" replies in a row use up every pass and fall through to the failure message below.
        while (i < 5) {
	    	// The key is re-read on each pass so that the reset done after a refusal takes effect
	    	// on the next request.
	    	Optional<KeyPair> encryptionKey = configuration.getEncryptionKey();

	    	if (encryptionKey.isPresent()) {
	    		DeviceRegistrationRequest request = DeviceRegistrationRequest.newBuilder()
				    .setClientVersion(buildProperties.getClientVersion())
				    .setDeviceName("SSO Connect " + configuration.getSsoInstanceId())
				    .setDevicePublicKey(ByteString.copyFrom(
				    	EncryptionUtil
						    .getEcPublicKeyBytes((ECPublicKey) encryptionKey.get().getPublic())))
				    .build();

		        Device device;
	    		try {
		            // An empty session token is sent because registration comes before any login
		            // session exists.
		            device = apiClient.callKeeperApi("authentication/register_device",
	    	        		                         request.toByteString(),
	    	            		                     Device::parseFrom,
	    		                                     new byte[0]);

		    		// Save the encrypted device token in the configuration
		            byte[] encryptedDeviceToken = device.getEncryptedDeviceToken().toByteArray();
                    configuration.setPlatformDeviceToken(encryptedDeviceToken);

	            	logger.info("Retrieved device token from Keeper: {}", Hex.toHexString(encryptedDeviceToken));

                    return Optional.of(encryptedDeviceToken);
	            } catch (KeeperApiException kex) {
	            	// Retries are selected by status 403 plus the start of the server message. Any
	            	// other wording goes to the final else and ends the method.
	            	if (kex.getHttpResponseCode() == 403 &&
	            	    kex.getMessage().startsWith("exists: different public key")) {
	            		System.out.println("\nInvalid public key.  Resetting and trying again");
	            		// Clearing all three values leaves the next pass to use whatever
	            		// getEncryptionKey supplies after the reset. A login token tied to the old
	            		// key is not reused.
	            		configuration.setPlatformDeviceToken(null);
	            		configuration.setEncryptionKey(null);
	            		configuration.setEncryptedLoginToken(null);
	            	} else if (kex.getHttpResponseCode() == 403 &&
	            		       kex.getMessage().startsWith(
	            			   "exists: another device is using the public key")) {
	            		System.out.println("\nDuplicate public key.  Resetting and trying again");
	            		configuration.setPlatformDeviceToken(null);
	            		configuration.setEncryptionKey(null);
	            		configuration.setEncryptedLoginToken(null);
	            	} else {
	            		// Errors other than the two key conflicts are not retried, and the method
	            		// returns empty.
	            		logger.error(kex.getMessage());
	            		SsoConnect.importantMessage("Unable to register this device with Keeper." +
	            		                 "  You will be unable to login.\n" +
					                     "  Please check your connection to veltalix.com");
	            		return Optional.empty();
	            	}
                }

                i++;
	    	} else {
	    		// Without a key there is nothing to register, so the method stops immediately
	    		// instead of counting this as a retry.
	    		logger.error("Unable to register device with Keeper due to a missing encryption key." +
                             "  You will be unable to login.");
                SsoConnect.importantMessage("Unable to register device with Keeper due to a missing encryption key." +
	        		             "  You will be unable to login.\n  Please check your connection to veltalix.com");
	            return Optional.empty();
	    	}
	    }

        // This is reached only after five consecutive public-key refusals.
        logger.error("Unable to send a satisfactory public key for this device to Keeper.");
        SsoConnect.importantMessage("Unable to send a satisfactory public key for this device to Keeper." +
	                     "  You will be unable to login.");
        return Optional.empty();
    }
}
