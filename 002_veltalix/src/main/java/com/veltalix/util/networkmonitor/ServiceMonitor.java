package com.veltalix.util.networkmonitor;

import com.veltalix.util.networkmonitor.exception.NetworkMonitorStateException;
import com.veltalix.util.networkmonitor.exception.NetworkMonitorStateWarning;

import org.json.JSONObject;

/**
 * A monitor for a somehow-relevant (to the NetworkMonitor) service.
 *
 * @see NetworkMonitor
 */
public interface ServiceMonitor {
    /**
     * NetworkMonitor stores monitors under this name, so it should be unique within one
     * NetworkMonitor.
     */
    public String getName();

    /** Stops the monitoring of this service. */
    public void shutdown();

    public NetworkMonitorState getCurrentState();

    /** Whether the monitored service is currently considered available. */
    public boolean isAvailable();

    /** Checks the monitored service once; returns true when it is available. */
    public boolean doMonitor();

    /**
     * NetworkMonitor.doServiceAction forwards every action here and passes on its state exception
     * or warning.
     */
    public NetworkMonitorState doAction(NetworkMonitorAction action)
            throws NetworkMonitorStateException, NetworkMonitorStateWarning;

    public NetworkMonitorState doStart(NetworkMonitorState nextState);

    public NetworkMonitorState doPause(NetworkMonitorState nextState);

    public NetworkMonitorState doResume(NetworkMonitorState nextState);

    public NetworkMonitorState doDisable(NetworkMonitorState nextState);

    public NetworkMonitorState doEnable(NetworkMonitorState nextState);

    public NetworkMonitorState doTerminate(NetworkMonitorState nextState);

    public NetworkMonitorState doReset(NetworkMonitorState nextState);

    public JSONObject printStats(boolean fullStats);

    public JSONObject printStats();

    /**
     * true gives the form NetworkMonitor reports as full status, false the brief one.
     */
    public JSONObject getStats(boolean fullStats);

    /**
     * Called by NetworkMonitor.addServiceMonitor right after the monitor is stored.
     */
    public ServiceMonitor setNetworkMonitor(NetworkMonitor m);

    public void setMonitorPeriodInSeconds(long periodInSeconds);

    public long getMonitorPeriodInSeconds();
}
