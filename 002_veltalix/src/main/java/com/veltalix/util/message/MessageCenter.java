package com.veltalix.util.message;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.webservers.config.Configuration;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * The class that begins all incoming messages with.  Messages can be received in a full object (MessageCenter.processMessage(JSONObject obj))
 * or just a byte array (MessageCenter.processMessage(byte[] input).  In the case of a raw byte array message, the client
 * is assumed to be a webSocket client which encrypted the message before sending it along.  If it starts with "{",
 * this method will assume it is a un-encrypted JSONObject and will attempt to process it.
 * 

 * Listeners can then be attached to this class to handle specific messages intended by those listeners.  If a message is received for
 * an event that no listeners have been registered for, a debug message  will be logged.
 * 

 * Listeners can be registered in three ways:
 *
 * addMessageListener - receives messages for the events the listener listens for
 * addErrorListener   - receives messages that failed processing, with status and error message
 * addTraceListener   - receives every processed message, but only while debug logging is enabled
 *
 * If an error in processing is found for a specific event (i.e. a listener could not decrypt a message, etc) an error
 * message should be sent to all error handlers.  Listeners are allowed to make changes (adding properties, etc.) and
 * these changes are passed on to other listeners.
 * 

 *
 */
@Singleton
public class MessageCenter {

    /** If messages are corrupted, invalid, etc they will be sent here with status and error message for debugging */
    public static final String ERROR_EVENT = "message_center_error";
    /** In debug mode, every processed message is sent to the trace listeners */
    public static final String TRACE_EVENT = "message_center_trace";

    private static final Logger logger = LogManager.getLogger(MessageCenter.class);

    final protected Map<String, List<KeeperMessageListener>> messageListeners = new ConcurrentHashMap<String, List<KeeperMessageListener>>();
    final protected Map<String, KeeperMessageListener> errorListeners = new ConcurrentHashMap<String, KeeperMessageListener>();
    final protected Map<String, KeeperMessageListener> traceListeners = new ConcurrentHashMap<String, KeeperMessageListener>();
    protected AtomicLong numMessagesReceived = new AtomicLong(0);
    protected AtomicLong numMessageErrors = new AtomicLong(0);
    protected Configuration configuration;

    @Inject
    public MessageCenter(Configuration configuration) {
        this.configuration = configuration;
        addErrorListener (new DefaultMessageCenterErrorListener());
        addTraceListener (new DefaultMessageCenterTraceListener());
        addMessageListener (new DefaultEncryptedKeeperMessageListener());
    }

    /**
     * Process an incoming encrypted message, usually from a web service.
     *
     * @param encryptedMessage an encrypted message (could be a JSON object)
     */
    public MessageCenter processMessage(byte[] encryptedMessage) {

        if (encryptedMessage == null || encryptedMessage.length==0) {
            try {
                throw new Exception("MessageCenter received null message");
            } catch (Exception ex) {
                incrementNumberOfErrors();
                logger.error("Invalid message - {}", ex.getMessage(), ex);
            }
            return this;
        }

        logger.debug("Received encrypted message via websocket, length={}", encryptedMessage.length);

        KeeperMessage kMessage = new StandardKeeperMessage();

        incrementTotalNumberOfMessagesReceived();
        kMessage.setMessageCenter(this);

        kMessage.setEncryptedBytes(encryptedMessage);
        kMessage.setEncryptedMessage(new String(encryptedMessage, StandardCharsets.UTF_8));

        if (kMessage.getEncryptedMessage().trim().startsWith("{")) {

            kMessage.setDecryptedMessage(kMessage.getEncryptedMessage());
            try {
                JSONObject obj = new JSONObject(kMessage.getDecryptedMessage());
                return processMessage(kMessage, obj);
            } catch (Exception ex) {
                handleError(kMessage, KeeperMessageStatus.OBJECT_UNPARSEABLE, ex);
                return this;
            }

        } else {

            logger.debug("Sending encrypted message for processing");

            kMessage.setEvent("encrypted_message");
            return processMessage(kMessage, false); // Pass this message along to listener that can attempt to decrypt it
        }


    }

    /**
     * Process a JSONObject message, usually from a socket with no encryption.
     *
     * @param messageObject the message as a JSON object
     */
    public MessageCenter processMessage(JSONObject messageObject) {
        return processMessage(null, messageObject);
    }

    /**
     * Process a JSONObject message, usually from a socket with no encryption.
     *
     * @param kMessage the message to fill in, or null to create a new one
     * @param messageObject the message as a JSON object
     */
    public MessageCenter processMessage(KeeperMessage kMessage, JSONObject messageObject) {

        logger.debug("MessageCenter: processing message: {}", messageObject == null ? null : messageObject.toString(2));

        if (kMessage == null) {
            kMessage = new StandardKeeperMessage();
            incrementTotalNumberOfMessagesReceived();
        }

        if (messageObject != null) {
            kMessage.setMessageObject(messageObject);
            kMessage.setEvent(kMessage.getMessageObject().optString("event"));
        }

        processMessage(kMessage, false);

        return this;
    }

    /**
     * Process a KeeperMessage.  In debug mode the message is sent to all trace listeners and then, based on the event,
     * sent to anyone listening for that event.  If there are no listeners for that event, a debug message is logged.
     * Errors thrown by a listener are logged.
     *
     * @param kMessage the message in KeeperMessage format
     */
    public MessageCenter processMessage(KeeperMessage kMessage) {
        return processMessage(kMessage, true);
    }

    /**
     * Process a KeeperMessage.  In debug mode the message is sent to all trace listeners and then, based on the event,
     * sent to anyone listening for that event.  If there are no listeners for that event, a debug message is logged.
     * Errors thrown by a listener are logged.
     *
     * @param kMessage the message in KeeperMessage format
     * @param isNew determine if we should increment our message counter
     */
    public MessageCenter processMessage(KeeperMessage kMessage, boolean isNew) {

        if (kMessage == null)
            return this;

        if (isNew) {
            incrementTotalNumberOfMessagesReceived();
            logger.debug("MessageCenter processing new message: {}", kMessage.getEvent());
        }

        // Send trace event to all trace listeners but only if we are in debug mode
        if (logger.isDebugEnabled())
            sendToEveryListener(kMessage, traceListeners);

        sendToListeners(kMessage, messageListeners);
        return this;
    }

    protected void sendToListeners(KeeperMessage kMessage, Map<String, List<KeeperMessageListener>> listeners) {

        List<KeeperMessageListener> eventListeners = listeners.get(kMessage.getEvent());
        if (eventListeners == null) {
            logger.debug("No listeners found for event {}", kMessage.getEvent());
            return;
        }

        eventListeners.forEach((KeeperMessageListener listener) -> {
            // it is critical to catch and log any errors, otherwise these will be rippled up through the stack
            try {
                logger.debug("Sending message {} to {}", kMessage.getEvent(), listener.getName());
                listener.onMessage(kMessage);
            } catch (Exception ex) {
                logger.error("Error in message handler: {}", ex.getMessage(), ex);
            }

        });
    }

    /**
     * Send a message to every listener in the given map.  These listeners can then process the message as they see fit.
     *
     * @param kMessage the message received
     * @param listeners Map of listeners keyed by listener name
     */
    protected void sendToEveryListener(KeeperMessage kMessage, Map<String, KeeperMessageListener> listeners) {

        listeners.values().stream().parallel().forEach((KeeperMessageListener listener) -> {
            // it is critical to catch and log any errors, otherwise these will be rippled up through the stack
            try {
                listener.onMessage(kMessage);
            } catch (Exception ex) {
                logger.error("Error in message handler: {}", ex.getMessage(), ex);
            }
        });
    }

    /**
     * Send an error message and increment the error counter.
     *
     * @param kMessage the message received
     * @param status the status of the message
     * @param ex the exception if there was one
     */
    public void handleError(KeeperMessage kMessage, KeeperMessageStatus status, Exception ex) {

        incrementNumberOfErrors();

        if (kMessage != null) {

            kMessage.setStatus(status);

            if (ex != null)
                kMessage.setErrorMessage(ex.getMessage()).setException(ex);

            sendToEveryListener(kMessage, errorListeners);

        } else {
            logger.debug("handleError: Unable to send null message with status {}", status);
        }

    }

    /**
     * Adds a listener to this MessageCenter.  The message listener will be asked for its list of events
     * to listen for, and it is added to the message map for each of them.
     *
     * @param listener Any class that implements the KeeperMessageListener interface
     */
    public MessageCenter addMessageListener(KeeperMessageListener listener) {

        Set<String> eventsToAdd = listener.getEventsToListenFor();
        eventsToAdd.forEach( event -> {
            addMessageListenerForEvent(listener, event);
        });
        listener.addMessageCenter(this);

        return this;
    }

    /**
     * Adds a listener to this MessageCenter for a single event.
     *
     * @param listener Any class that implements the KeeperMessageListener interface
     * @param event The event the listener wants to listen for
     */
    public MessageCenter addMessageListenerForEvent(KeeperMessageListener listener, String event) {

        List<KeeperMessageListener> listeners = messageListeners.computeIfAbsent(event, k -> new CopyOnWriteArrayList<>());
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        } else {
            logger.debug("Attempting to add listener {} for event {} twice", listener.getName(), event);
        }
        listener.addMessageCenter(this);

        return this;
    }

    /**
     * Removes a listener from this MessageCenter for every event it is listening for.
     *
     * @param listener Any class that implements the KeeperMessageListener interface
     */
    public MessageCenter removeMessageListener(KeeperMessageListener listener) {

        listener.getEventsToListenFor().forEach(ev -> {
            removeMessageListenerForEvent(listener, ev);
        });
        return this;

    }

    /**
     * Used for listeners who have changed their events to listen for, and can't otherwise remove themselves from the MessageCenter.
     * The alternative is to remove the message listener event for event, which could be error prone if this is a temporary listener.
     *
     * @param listener Any class that implements the KeeperMessageListener interface
     */
    public MessageCenter removeMessageListenerByForce(KeeperMessageListener listener) {

        boolean removed = false;
        for (List<KeeperMessageListener> listeners : messageListeners.values()) {
            if (listeners.remove(listener)) {
                removed = true;
            }
        }

        if (removed) {
            logger.debug("Listener {} removed for all events", listener.getName());
        } else {
            logger.error("Attempting to remove listener {} but that listener was not found.", listener.getName());
        }

        listener.removeMessageCenter(this);
        return this;
    }

   /**
     * Removes a listener from this MessageCenter.
     *
     * @param listener Any class that implements the KeeperMessageListener interface
     * @param event The event the listener want to stop listening for
     */
    public MessageCenter removeMessageListenerForEvent(KeeperMessageListener listener, String event) {

        List<KeeperMessageListener> listeners = messageListeners.computeIfAbsent(event, k -> new CopyOnWriteArrayList<>());

        if (!listeners.remove(listener)) {
            logger.error("Attempting to remove listener {} for event {} but it is not listening for that event.", listener.getName(), event);
        } else {
            logger.debug("Listener {} removed for event {}", listener.getName(), event);
        }

        return this;
    }

    /**
     * Adds an error listener.  Messages that fail processing are sent to it.
     *
     * @param listener Any class that implements the KeeperMessageListener interface
     */
    public MessageCenter addErrorListener(KeeperMessageListener listener) {

        errorListeners.put(listener.getName(), listener);
        return this;

    }

    /**
     * Removes a listener from this error map.
     *
     * @param listener Any class that implements the KeeperMessageListener interface
     */
    public MessageCenter removeErrorListener(KeeperMessageListener listener) {

        synchronized (errorListeners) {
            errorListeners.remove(listener.getName());
        }

        return this;
    }

    /**
     * Adds a tracing listener.  It receives every processed message while debug logging is enabled.
     *
     * @param listener Any class that implements the KeeperMessageListener interface
     */
    public MessageCenter addTraceListener(KeeperMessageListener listener) {

        traceListeners.put(listener.getName(), listener);
        return this;

    }

    /**
     * Removes a listener from this trace map.
     *
     * @param listener Any class that implements the KeeperMessageListener interface
     */
    public MessageCenter removeTraceListener(KeeperMessageListener listener) {

        synchronized (traceListeners) {
            traceListeners.remove(listener.getName());
        }

        return this;
    }

    /**
     * Retrieve all the common listeners
     * @return Map of common listeners keyed by event
     */
    public Map<String, List<KeeperMessageListener>> getMessageListeners() {
        return messageListeners;
    }

    /**
     * Retrieve all the error listeners
     * @return Map of error listeners keyed by listener name
     */
    public Map<String, KeeperMessageListener> getErrorListeners() {
        return errorListeners;
    }

    /**
     * Retrieve all the trace listeners
     * @return Map of trace listeners keyed by listener name
     */
    public Map<String, KeeperMessageListener> getTraceListeners() {
        return traceListeners;
    }

    /**
     * Retrieve the number of messages this object has received
     * @return total messages received
     */
    public long getTotalNumberOfMessagesReceived() {
        return numMessagesReceived.get();
    }

    /**
     * Retrieve the number of errors (exceptions thrown) while processing messages
     * @return total number of errors
     */
    public long getNumberOfErrors() {
        return numMessageErrors.get();
    }

    /**
     * Reset all the counters
     * @return this object
     */
    public MessageCenter resetNumberOfMessages() {
        numMessagesReceived.set(0);
        numMessageErrors.set(0);
        return this;
    }

    /**
     * Increment the total number of messages sent to this handler
     * @return total messages received thus far
     */
    public long incrementTotalNumberOfMessagesReceived() {
        return numMessagesReceived.incrementAndGet();
    }

    /**
     * Increment the number of message errors found
     * @return total errors thus far
     */
    public long incrementNumberOfErrors() {
        return numMessageErrors.incrementAndGet();
    }

    public byte[] getTransmissionKey() {
        return configuration.getTransmissionKey();
    }
}
