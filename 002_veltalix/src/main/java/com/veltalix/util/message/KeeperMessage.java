package com.veltalix.util.message;

import org.json.JSONObject;

/**
 * KeeperMessage is an object that contains all the information received by the MessageCenter, converted and parsed
 * as necessary, to provide listeners with everything they need to get the job done.  Any changes made by a KeeperMessageListener
 * will be available to downstream listeners.
 *
 */
public interface KeeperMessage {

    /** Basic message from sender, can be encrypted or Base64 encoded */
    String getEncryptedMessage();
    KeeperMessage setEncryptedMessage(String encryptedMessage);

    /** Basic message from sender in byte format */
    byte[] getEncryptedBytes();
    KeeperMessage setEncryptedBytes(byte[] encryptedBytes);

    /** Decrypted message from sender */
    String getDecryptedMessage();
    KeeperMessage setDecryptedMessage(String newValue);

    /** Decrypted bytes from message */
    byte[] getDecryptedBytes();
    KeeperMessage setDecryptedBytes(byte[] decryptedBytes);

    /** Base JSON object of the message from the client */
    JSONObject getMessageObject();
    KeeperMessage setMessageObject(JSONObject newValue);

    /** The name of the event found in the JSON object */
    String getEvent();
    KeeperMessage setEvent(String newValue);

    /** The status of this message (used to indicate errors, etc. */
    KeeperMessageStatus getStatus();
    KeeperMessage setStatus(KeeperMessageStatus newValue);

    /** The error message for this message (used to indicate exceptions, etc.)*/
    String getErrorMessage();
    KeeperMessage setErrorMessage(String newValue);

    /** Has this message been processed yet? */
    boolean isProcessed();
    KeeperMessage setIsProcessed(boolean newValue);

    /** Was there an exception thrown while processing this message? */
    Exception getException();
    KeeperMessage setException(Exception newValue);

    /** The MessageCenter that received and sent this message */
    MessageCenter getMessageCenter();
    KeeperMessage setMessageCenter(MessageCenter messageCenter);

}
