/*
 * Handles push events about a new device's two-factor check. A received TOTP event stores an
 * encrypted login token in the shared configuration. An approval event is relayed onward as an
 * internal approved or rejected event. A verification event marks the device approved in the
 * configuration and relays an internal verified event. Each relayed event goes to every message
 * center held by the base listener and carries the incoming message object unchanged, while any
 * failure, including an unknown event name, is logged instead of thrown.
 */
package com.veltalix.sso.apirest.listener;

import com.veltalix.util.message.BaseKeeperMessageListener;
import com.veltalix.util.message.KeeperMessage;
import com.veltalix.util.message.KeeperMessageListener;
import com.veltalix.util.message.StandardKeeperMessage;
import com.veltalix.webservers.config.Configuration;

import java.util.Base64;
import java.util.Random;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Listener of 2fa for a new device. This listener will receive messages about when a device is approved/verified/etc...
 */
public class DeviceVerificationListener extends BaseKeeperMessageListener implements KeeperMessageListener {
    private static final Logger logger = LogManager.getLogger(DeviceVerificationListener.class);

    /**
     * The suffix is drawn once when the class loads, so every instance in the same JVM shares one
     * name, for example device_verifier_4821.
     */
    private static final String KEEPER_LISTENER_NAME = "device_verifier_" + new Random().nextInt(10000);
    private final Configuration configuration;
    private final byte[] encryptedLoginToken;

    /**
     * Constructor for DeviceVerificationListener
     * @param configuration Configuration that you can update.
     * @param encryptedLoginToken Encrypted login token stored in the configuration when none is received.
     */
    public DeviceVerificationListener(Configuration configuration, byte[] encryptedLoginToken) {
        // The event passed here and the two added below are the names onMessage switches on, so
        // renaming one means changing both places.
        super(KEEPER_LISTENER_NAME, "received_totp");

        this.addEventToListenFor("device_approved");
        this.addEventToListenFor("device_verified");

        this.configuration = configuration;
        this.encryptedLoginToken = encryptedLoginToken;
    }

    @Override
    public void onMessage(KeeperMessage message) {
        // Counted before dispatch, so messages that fail or carry an unknown event are still
        // included in the total.
        this.incrementTotalNumberOfMessagesReceived();

        try {
            switch (message.getEvent()) {
                case "received_totp":
                    // optString with a null default returns null when the key is absent, which
                    // selects the fallback branch.
                    String loginTokenSent = message.getMessageObject().optString("encryptedLoginToken", null);
                    // Without a token in the message, fall back to the token this listener was created with.
                    if (loginTokenSent != null) {
                        // URL-safe Base64 decoding; a malformed string throws
                        // IllegalArgumentException, which the catch below logs, leaving the stored
                        // token as it was.
                        configuration.setEncryptedLoginToken(Base64.getUrlDecoder().decode(loginTokenSent));
                    } else {
                        configuration.setEncryptedLoginToken(encryptedLoginToken);
                    }
                    break;

                case "device_approved":
                    // optBoolean yields false when the key is missing, so a message without an
                    // approved flag is treated as a rejection.
                    boolean approved = message.getMessageObject().optBoolean("approved");
                    if (!approved) {
                        KeeperMessage rejectedMessage = new StandardKeeperMessage()
                                .setEvent("internal_device_verification_code_rejected")
                                .setMessageObject(message.getMessageObject());

                        this.messageCenters.stream().forEach(mc -> {
                            mc.processMessage(rejectedMessage);
                        });

                        // Returning here keeps the approved relay below from also running for a
                        // rejected device.
                        return;
                    }

                    KeeperMessage approvedMessage = new StandardKeeperMessage()
                            .setEvent("internal_device_approved")
                            .setMessageObject(message.getMessageObject());

                    this.messageCenters.stream().forEach((mc) -> {
                        mc.processMessage(approvedMessage);
                    });
                    break;

                case "device_verified":
                    // The configuration is updated before relaying, so handlers of
                    // internal_device_verified already see the approved flag. The token set is the
                    // one given to the constructor, replacing any token decoded from an earlier
                    // received_totp message.
                    configuration.setDeviceApproved(true);
                    configuration.setEncryptedLoginToken(encryptedLoginToken);
                    KeeperMessage verifiedMessage = new StandardKeeperMessage()
                            .setEvent("internal_device_verified")
                            .setMessageObject(message.getMessageObject());

                    this.messageCenters.stream().forEach(mc -> {
                        mc.processMessage(verifiedMessage);
                    });
                    break;
                default:
                    // Thrown inside the try, so an unknown event only ends up in the error log.
                    throw new IllegalStateException("Unknown event received: " + message.getEvent());
            }
        } catch (Exception ex) {
            logger.error("Unable to process push message: {}", ex.getMessage(), ex);
        }
    }

}
