/*
 * Checked subtype of NetworkMonitorException for state warnings; like the state exception it holds
 * only a message.
 */
package com.veltalix.util.networkmonitor.exception;

public class NetworkMonitorStateWarning extends NetworkMonitorException {

    private static final long serialVersionUID = -8299213489386191577L;

    public NetworkMonitorStateWarning(String message) {
        super(message);
    }

}
