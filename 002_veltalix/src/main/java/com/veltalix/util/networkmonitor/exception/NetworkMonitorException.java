/*
 * Checked exception for the network monitor that carries only a message string.
 */
package com.veltalix.util.networkmonitor.exception;

public class NetworkMonitorException extends Exception {

    private static final long serialVersionUID = -6369591159235588943L;

    public NetworkMonitorException(String message) {
        super(message);
    }

}
