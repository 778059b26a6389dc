package com.veltalix.util.networkmonitor;

/**
 * States a network monitor can be in.
 */
public enum NetworkMonitorState {
    /**
     * Terminated can be left only by Reset, which returns to Ready.
     */
    Ready, Running, Disabled, Paused, Terminated;
}
