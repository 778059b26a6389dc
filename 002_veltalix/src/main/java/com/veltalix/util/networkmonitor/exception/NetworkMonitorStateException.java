/*
 * Checked subtype of NetworkMonitorException for state errors, holding only a message passed to
 * its parent.
 */
package com.veltalix.util.networkmonitor.exception;

public class NetworkMonitorStateException extends NetworkMonitorException {

    private static final long serialVersionUID = -8299213489386216577L;

    public NetworkMonitorStateException(String message) {
        super(message);
    }

}
