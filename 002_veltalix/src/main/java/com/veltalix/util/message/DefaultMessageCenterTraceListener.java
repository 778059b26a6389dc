/*
 * Logs each message sent to the trace listeners at debug level, with its status and JSON body.
 * Error text is appended only when the status is not OK.
 */
package com.veltalix.util.message;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A utility listener that receives trace events and basically logs the event in debug mode.
 *
 */
public class DefaultMessageCenterTraceListener extends BaseKeeperMessageListener {

    private static final Logger logger = LogManager.getLogger(MessageCenter.class);
    private static final String NAME = "Default KeeperMessage trace listener";

    public DefaultMessageCenterTraceListener() {
        super(NAME, MessageCenter.TRACE_EVENT);
    }

    @Override
    public void onMessage(KeeperMessage message) {
        incrementTotalNumberOfMessagesReceived();
        // This guard skips building the JSON string and the concatenation when debug is off. For
        // example, an OK status adds an empty suffix, while OBJECT_UNPARSEABLE adds "error
        // message: " and the exception text.
        if (logger.isDebugEnabled())
            logger.debug("status: {}, message: {}, {}",
                    message.getStatus(), message.getMessageObject().toString(),
                    (message.getStatus().equals(KeeperMessageStatus.OK) ? "" : ("error message: " + message.getErrorMessage())));
    }

}
