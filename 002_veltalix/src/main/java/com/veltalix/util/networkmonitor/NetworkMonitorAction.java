package com.veltalix.util.networkmonitor;

/**
 * Actions that can be applied to a network monitor.
 */
public enum NetworkMonitorAction {
    /**
     * Whether an action is legal depends on the current state; see NetworkMonitorStateManager.
     */
    Start, Pause, Resume, Disable, Enable, Terminate, Reset
}
