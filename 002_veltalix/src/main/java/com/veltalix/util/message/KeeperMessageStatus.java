package com.veltalix.util.message;

/**
 * This enum is used to provide developers more information about exceptions thrown while processing messages
 * from clients.
 *
 */
public enum KeeperMessageStatus {
    OK("ok"),                                   // The message has been processed without error
    FAILED_TO_DECRYPT("Failed to decrypt incoming message"),
    INVALID_BASE64("Unable to decode Base64 input"),
    NO_LISTENER("There are no listeners for this message type"),
    OBJECT_UNPARSEABLE("Unable to parse incoming JSON object");

    private final String description;

    private KeeperMessageStatus(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return super.toString() + "(\"" + description + "\")";
    }

}
