package com.veltalix.util.message;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A utility listener that receives error events and basically does nothing but log the event at error level.
 *
 */
public class DefaultMessageCenterErrorListener extends BaseKeeperMessageListener {

    private static final Logger logger = LogManager.getLogger(MessageCenter.class);
    private static final String NAME = "Default KeeperMessage error listener";

    public DefaultMessageCenterErrorListener() {
        super(NAME, MessageCenter.ERROR_EVENT);
    }

    @Override
    public void onMessage(KeeperMessage message) {
        incrementTotalNumberOfMessagesReceived();
        logger.error("status: {}, message: {}, encrypted message: {}, decrypted message: {}",
                message.getStatus(), message.getErrorMessage(), message.getEncryptedMessage(), message.getDecryptedMessage());
    }

}
