/*
 * Decrypts encrypted push messages with the key given through setTransmissionKey, parses the
 * plaintext as a protobuf WssClientResponse, and republishes TOTP and DNA pushes to every
 * inherited message center as received_totp events. Channel open and close events are counted and
 * then ignored. Errors from decryption, parsing or forwarding are logged, never thrown.
 */
package com.veltalix.sso;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.protobuf.InvalidProtocolBufferException;
import com.veltalix.encryption.GCMEncrypter;
import com.veltalix.proto.Push;
import com.veltalix.util.message.BaseKeeperMessageListener;
import com.veltalix.util.message.KeeperMessage;
import com.veltalix.util.message.KeeperMessageStatus;
import com.veltalix.util.message.StandardKeeperMessage;

import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class should process the incoming messages from keeper
 */
@Singleton
public class PushMessageListener extends BaseKeeperMessageListener {
    private static final Logger logger = LogManager.getLogger(PushMessageListener.class);
    private static final String KEEPER_LISTENER_NAME = "push_message_listener";

    /**
     * These are set only through setTransmissionKey; until then both are null, and any encrypted
     * message fails with a NullPointerException that the generic catch logs.
     */
    private byte[] transmissionKey = null;
    private GCMEncrypter transmissionDecrypter = null;

    @Inject
    public PushMessageListener() {
        // The base class gets the listener name and the encrypted event; the two channel events
        // are also listened for, so they can be dropped quietly rather than logged as unknown.
        super(KEEPER_LISTENER_NAME, "encrypted_message");
        addEventToListenFor("message_channel_opened");
        addEventToListenFor("message_channel_closed");
    }

    public PushMessageListener setTransmissionKey(byte[] transmissionKey) {
        // A null key is ignored, so any key and decrypter set earlier stay in use.
        if (transmissionKey == null) {
            logger.debug("Attempted to set PushMessageListener transmission key to null");
            return this;
        }
        this.transmissionKey = transmissionKey;
        transmissionDecrypter = new GCMEncrypter(transmissionKey);
        return this;
    }

    /**
     * Receives the messages from the Keeper web socket.  Errors are logged rather than thrown;
     * TOTP and DNA push messages are forwarded to the message centers.
     *
     * @param kMessage The message from Keeper.
     */
    @Override
    public void onMessage(KeeperMessage kMessage) {

        // The count is taken before dispatch, so channel events and unknown events are included
        // too.
        incrementTotalNumberOfMessagesReceived();

        // These are declared outside the try so the JSON error log can report them; a
        // JSONException can only come from parsing msg, after response is assigned.
        String msg = null;
        Push.WssClientResponse response = null;

        switch (kMessage.getEvent()) {
            case "message_channel_opened":
            case "message_channel_closed":
                return;

            case "encrypted_message":
                try {
                    byte[] decryptedBytes = transmissionDecrypter.decrypt(transmissionKey, kMessage.getEncryptedBytes());
                    // The raw plaintext is stored on the incoming message even when it is empty.
                    kMessage.setDecryptedBytes(decryptedBytes);
                    if (decryptedBytes == null || decryptedBytes.length <= 0) {
                        logger.error("Received a blank message from Keeper on type 2 web socket");
                    } else {
                        kMessage.setDecryptedMessage(new String(decryptedBytes, StandardCharsets.UTF_8));
                        // The same bytes are parsed as a protobuf response; bytes that don't form
                        // one raise InvalidProtocolBufferException, which the first catch handles.
                        response = Push.WssClientResponse.parseFrom(decryptedBytes);
                        msg = response.getMessage();

                        logger.debug("PushMessageListener processing message of type {}", response.getMessageType());
                        // Once we know the push message type, broadcast all of the relevant ones.
                        switch (response.getMessageType()) {
                            case TOTP:
                            case DNA:
                                JSONObject msgJson = new JSONObject(msg);
                                // TOTP and DNA both become a received_totp event that carries the
                                // message text parsed as JSON; kmsg must stay effectively final
                                // for the lambda below.
                                KeeperMessage kmsg = new StandardKeeperMessage().setEvent("received_totp").setMessageObject(msgJson).setStatus(KeeperMessageStatus.OK);
                                // Every registered message center receives the same message
                                // instance.
                                messageCenters.stream().forEach(mc -> mc.processMessage(kmsg));
                                break;
                            case KEEPER:
                            case SESSION:
                            case ENTERPRISE:
                            case USER:
                            case SSO:
                            case DEVICE:
                            case CHAT:
                            case UNRECOGNIZED:
                            case UNKNOWN:
                                logger.debug("Ignoring Keeper push message of type {}: {}", response.getMessageType().toString(), msg);
                                break;
                            // Handles any enum constants not listed above.
                            default:
                                break;
                        }
                    }
                } catch (InvalidProtocolBufferException ipex) {
                    logger.error("Unable to decrypt web socket message: {}", ipex.getMessage(), ipex);
                } catch (JSONException jex) {
                    logger.error("Unable to parse JSON message from web socket: {}: {}", response.getMessageType(), msg, jex);
                } catch (Exception ex) {
                    logger.error("Error handling encrypted websocket message: {}", ex.getMessage(), ex);
                }
                break;
            default:
                logger.error("PushMessageListener: Unknown event received from Keeper web socket: {}", kMessage.getEvent());
                break;
        }
    }
}
