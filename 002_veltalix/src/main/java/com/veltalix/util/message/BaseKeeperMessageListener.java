package com.veltalix.util.message;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The BaseKeeperMessageListener class is an implementation of the KeeperMessageListener interface that allows for
 * simpler implementation of listeners.
 *
 * Much of the boilerplate needed to support working with the MessageCenter class is removed, allowing the developer to
 * just implement the OnMessage handler.  Every attempt is made to make it as easy as possible to create a new message
 * listener using something as simple as an anonymous subclass of BaseKeeperMessageListener.
 * 

 *    messageCenter.addMessageListener(new BaseKeeperMessageListener("My Message Handler", "event_i_want_to_listen_for") {
 *        {@literal @}Override
 *        public void onMessage(KeeperMessage message) {
 *            super.onMessage(message);
 *            System.out.println("Hey, I got a message:  "+message.getMessageObject().toString());
 *            // do something with the message
 *         }
 *     });
 * 
 *
 */
public class BaseKeeperMessageListener implements KeeperMessageListener {

    private static final Logger logger = LogManager.getLogger(KeeperMessageListener.class);

    protected String name;
    protected Set<String> eventsToListenFor = new HashSet<>();
    protected boolean isActive = true;
    protected Set<MessageCenter> messageCenters = new HashSet<>();
    protected AtomicLong numMessagesReceived = new AtomicLong(0);
    protected AtomicLong numMessageErrors = new AtomicLong(0);

    public BaseKeeperMessageListener() {
        this.name = "Listener-"+new Random().nextInt(1000000);
    }
    /**
     * Create a new KeeperMessageListener with a name and an event it listens for.
     * @param name name given this listener for easier debugging
     * @param eventToListenFor the event this listener should listen for
     */
    public BaseKeeperMessageListener(String name, String eventToListenFor) {
        this.name = name;
        if (eventToListenFor != null) {
            addEventToListenFor(eventToListenFor);
        }
    }

    /**
     * The onMessage method should be overridden to handle the message.  Calling this base implementation counts the
     * message, logs it in debug mode and marks it as processed.
     *
     * @param message The Keeper Message to be processed
     */
    @Override
    public void onMessage(KeeperMessage message) {
        incrementTotalNumberOfMessagesReceived();
        logger.debug("{} KeeperMessage received: {}", getName(), message.getMessageObject().toString());
        message.setIsProcessed(true);
    }

    /**
     * Retrieve the name of this listener
     *
     * @return name of this listener
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Determine if this listener is currently active.
     *
     * @return true we are processing messages for this listener
     */
    @Override
    public boolean isActive() {
        return isActive;
    }

    /**
     * Set whether we want to process message for this listener or not.
     *
     * @param newValue true we are processing messages
     * @return this object
     */
    @Override
    public KeeperMessageListener setIsActive(boolean newValue) {
        isActive = newValue;
        return this;
    }

    /**
     * Retrieve the set of events that this object is listening for (used by MessageCenter to determine if a message
     * should be sent to this listener).
     *
     * @return set of events this object should receive
     */
    @Override
    public Set<String> getEventsToListenFor() {
        return eventsToListenFor;
    }

    /**
     * Register an event that this listener wants to receive.
     *
     * @param event the name of the event to listen for
     * @return this object
     */
    @Override
    public KeeperMessageListener addEventToListenFor(String event) {
        eventsToListenFor.add(event);
        messageCenters.forEach(mc -> {
            mc.addMessageListenerForEvent(this, event);
        });
        return this;
    }

    /**
     * Unregister an event that this listener wants to receive.
     *
     * @param event the name of the event we no longer want to listen for
     * @return this object
     */
    @Override
    public KeeperMessageListener removeEventToListenFor(String event) {
        eventsToListenFor.remove(event);
        messageCenters.forEach(mc -> {
            mc.removeMessageListenerForEvent(this, event);
        });
        return this;
    }

    /**
     * Add this MessageCenter object to the list so if we add an event to the listen for list, we can go ahead and add
     * this listener to this messageCenter automatically.
     *
     * @param messageCenter the center this object it registered with
     * @return this object
     */
    @Override
    public KeeperMessageListener addMessageCenter(MessageCenter messageCenter) {
        messageCenters.add(messageCenter);
        return this;
    }

    /**
     * Remove this MessageCenter object from the list so no longer add event listeners to this MessageCenter
     *
     * @param messageCenter the center this object it registered with
     * @return this object
     */
    @Override
    public KeeperMessageListener removeMessageCenter(MessageCenter messageCenter) {
        messageCenters.remove(messageCenter);
        return this;
    }

    /**
     * Retrieve the number of messages this object has received
     *
     * @return total messages received
     */
    @Override
    public long getTotalNumberOfMessagesReceived() {
        return numMessagesReceived.get();
    }

    /**
     * Retrieve the number of errors (exceptions thrown) while processing messages
     *
     * @return total number of errors
     */
    @Override
    public long getNumberOfErrors() {
        return numMessageErrors.get();
    }

    /**
     * Reset all the counters
     *
     * @return this object
     */
    @Override
    public KeeperMessageListener resetNumberOfMessages() {
        numMessagesReceived.set(0);
        numMessageErrors.set(0);
        return this;
    }

    /**
     * Increments the number of messages received
     *
     * @return this object
     */
    @Override
    public KeeperMessageListener incrementTotalNumberOfMessagesReceived() {
        numMessagesReceived.incrementAndGet();
        return this;
    }

    /**
     * Increment the number of message errors found
     *
     * @return this object
     */
    @Override
    public KeeperMessageListener incrementNumberOfErrors() {
        numMessageErrors.incrementAndGet();
        return this;
    }
}
