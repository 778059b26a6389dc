/*
 * Decrypts messages that arrive under the "encrypted_message" event and feeds the resulting JSON
 * back into the message center. MessageCenter.processMessage(byte[]) tags any input not starting
 * with "{" with that event, and this listener undoes the transport: URL-safe Base64 decode,
 * decryption with the center's transmission key, then JSON parsing. The parsed object is handed to
 * processMessage(kMessage, json), which routes the same message on by its "event" field. Each
 * failure stage reports a different status through handleError.
 */
package com.veltalix.util.message;

import com.veltalix.encryption.GCMStrongEncrypter;

import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A utility listener that receives encrypted messages, decrypts them with the transmission key and passes the
 * resulting JSON object back to the MessageCenter for processing.
 *
 */
public class DefaultEncryptedKeeperMessageListener extends BaseKeeperMessageListener {

    private static final Logger logger = LogManager.getLogger(MessageCenter.class);
    private static final String NAME = "Default Encrypted KeeperMessage listener";

    public DefaultEncryptedKeeperMessageListener() {
        super(NAME, "encrypted_message");
    }

    @Override
    public void onMessage(KeeperMessage kMessage) {
        incrementTotalNumberOfMessagesReceived();

        // The center is needed both for the key and for error reporting, so without it the message
        // can only be logged.
        MessageCenter messageCenter = kMessage.getMessageCenter();
        if (messageCenter == null) {
            logger.error("messageCenter is null for message: status: {}, message: {}, encrypted message: {}, decrypted message: {}",
                    kMessage.getStatus(), kMessage.getErrorMessage(), kMessage.getEncryptedMessage(), kMessage.getDecryptedMessage());
            return;
        }

        try {

            // A malformed Base64 input throws IllegalArgumentException, which falls to the outer
            // catch and is reported as INVALID_BASE64.
            byte[] encryptedBytes = Base64.getUrlDecoder().decode(kMessage.getEncryptedBytes());
            if (encryptedBytes == null) { // nothing decoded, log and stop processing
                logger.error("Unable to decode message: status: {}, message: {}, encrypted message: {}, decrypted message: {}",
                        kMessage.getStatus(), kMessage.getErrorMessage(), kMessage.getEncryptedMessage(), kMessage.getDecryptedMessage());
                return;
            }

            // JSONException must be caught before Exception, since it is a RuntimeException
            // subclass and would otherwise be reported as FAILED_TO_DECRYPT.
            try {
                byte[] transmissionKey = messageCenter.getTransmissionKey();

                GCMStrongEncrypter enc = new GCMStrongEncrypter(transmissionKey);
                kMessage.setDecryptedMessage(enc.decryptToString(encryptedBytes));

                String jsonString = kMessage.getDecryptedMessage();
                JSONObject jsonMessage = new JSONObject(jsonString);
                // The same KeeperMessage is reused, so the counters are not incremented again and
                // the encrypted and decrypted text stay available to downstream listeners.
                messageCenter.processMessage(kMessage, jsonMessage);

            } catch (JSONException ex) {
                messageCenter.handleError(kMessage, KeeperMessageStatus.OBJECT_UNPARSEABLE, ex);
            } catch (Exception ex) {
                messageCenter.handleError(kMessage, KeeperMessageStatus.FAILED_TO_DECRYPT, ex);
            }

        } catch (Exception ex) {
            messageCenter.handleError(kMessage, KeeperMessageStatus.INVALID_BASE64, ex);
        }

    }

}
