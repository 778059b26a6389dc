package com.veltalix.util.message;

import org.json.JSONObject;

/**
 * StandardKeeperMessage is an object that contains all the information received by the MessageCenter, converted and parsed
 * as necessary, to provide listeners with everything they need to get the job done.  Any changes made by a KeeperMessageListener
 * will be available to downstream listeners.
 *
 */
public class StandardKeeperMessage implements KeeperMessage {

    /** Basic message from sender, can be encrypted or Base64 encoded */
    private String encryptedMessage = "";
    /** Decrypted message from sender */
    private String decryptedMessage = "";
    /** Basic message from sender in byte format */
    private byte[] encryptedBytes = null;
    /** Decrypted bytes from message */
    private byte[] decryptedBytes = null;
    /** Base JSON object of the message from the client */
    private JSONObject messageObject = new JSONObject();
    /** The name of the event found in the JSON object */
    private String event = "";
    /** The status of this message (used to indicate errors, etc. */
    private KeeperMessageStatus status = KeeperMessageStatus.OK;
    /** The error message for this message (used to indicate exceptions, etc.)*/
    private String errorMessage = "";
    /** Was there an exception thrown while processing this message? */
    private Exception exception = null;
    /** Has this message been processed yet? */
    private boolean isProcessed = false;
    private MessageCenter messageCenter;

    /** Basic message from sender, can be encrypted or Base64 encoded */
    public String getEncryptedMessage() {
        return encryptedMessage;
    }
    public KeeperMessage setEncryptedMessage(String newValue) {
        encryptedMessage = newValue;
        return this;
    }

    /** Decrypted message from sender */
    public String getDecryptedMessage() {
        return decryptedMessage;
    }
    public KeeperMessage setDecryptedMessage(String newValue) {
        decryptedMessage = newValue;
        return this;
    }

    /** Basic message from sender in byte format */
    public byte[] getEncryptedBytes() {
        return encryptedBytes;
    }
    public KeeperMessage setEncryptedBytes(byte[] encryptedBytes) {
        this.encryptedBytes = encryptedBytes;
        return this;
    }

    /** Decrypted bytes from message */
    public byte[] getDecryptedBytes() {
        return decryptedBytes;
    }
    public KeeperMessage setDecryptedBytes(byte[] decryptedBytes) {
        this.decryptedBytes = decryptedBytes;
        return this;
    }

    /** Base JSON object of the message from the client */
    public JSONObject getMessageObject() {
        return messageObject;
    }
    public KeeperMessage setMessageObject(JSONObject newValue) {
        messageObject = newValue;
        return this;
    }

    /** The name of the event found in the JSON object */
    public String getEvent() {
        return event;
    }
    public KeeperMessage setEvent(String newValue) {
        event = newValue;
        return this;
    }

    /** The status of this message (used to indicate errors, etc. */
    public KeeperMessageStatus getStatus() {
        return status;
    }
    public KeeperMessage setStatus(KeeperMessageStatus newValue) {
        status = newValue;
        return this;
    }

    /** The error message for this message (used to indicate exceptions, etc.)*/
    public String getErrorMessage() {
        return errorMessage;
    }
    public KeeperMessage setErrorMessage (String newValue) {
        errorMessage = newValue;
        return this;
    }

    /** Has this message been processed yet? */
    public boolean isProcessed() {
        return isProcessed;
    }
    public KeeperMessage setIsProcessed (boolean newValue) {
        isProcessed = newValue;
        return this;
    }

    /** Was there an exception thrown while processing this message? */
    public Exception getException() {
        return exception;
    }
    public KeeperMessage setException(Exception newValue) {
        exception = newValue;
        return this;
    }

    public MessageCenter getMessageCenter() {
        return messageCenter;
    }

    public KeeperMessage setMessageCenter(MessageCenter newValue) {
        messageCenter = newValue;
        return this;
    }

}
