package com.veltalix.util.message;

import java.util.Set;

/**
 * The KeeperMessageListener interface should be implemented by all other objects that want to listen for messages,
 * take action if there is an error found and will be sent back as part of a KeeperMessage object sent to the
 * MessageCenter.
 * 

 *    KeeperMessageListener listener = new BaseKeeperMessageListener("My Message Handler", "event_i_want_to_listen_for") {
 *        public void onMessage(KeeperMessage message) {
 *            super.onMessage(message);
 *            System.out.println("Hey, I got a message:  "+message.getMessageObject().toString());
 *            // do something with the message
 *        }
 *    };
 *    messageCenter.addMessageListener(listener);
 * 
 * 

 * To remove a listener, you can simply call the removeMessageListener method in the MessageCenter class.
 * 

 *     messageCenter.removeMessageListener(listener);
 * 

 * This listener will now no longer receive events from the MessageCenter.
 *
 */
public interface KeeperMessageListener {

    void onMessage(KeeperMessage message);

    Set<String> getEventsToListenFor();
    KeeperMessageListener addEventToListenFor(String event);
    KeeperMessageListener removeEventToListenFor(String event);

    String getName();

    boolean isActive();
    KeeperMessageListener setIsActive(boolean newValue);

    KeeperMessageListener addMessageCenter(MessageCenter messageCenter);
    KeeperMessageListener removeMessageCenter(MessageCenter messageCenter);

    // Statistic methods

    long getTotalNumberOfMessagesReceived();
    KeeperMessageListener incrementTotalNumberOfMessagesReceived();
    long getNumberOfErrors();
    KeeperMessageListener incrementNumberOfErrors();
    KeeperMessageListener resetNumberOfMessages();
}
