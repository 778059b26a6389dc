package com.veltalix.util.networkmonitor;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * This network monitoring service, based on an underlying
 * ServiceMonitorBase, monitors the health of the Keeperapp service
 * by pinging its REST endpoint.
 */
public class KeeperappServiceMonitor extends ServiceMonitorBase {
    public static final String DEFAULT_NAME = "Keeperapp service monitor";

    public static final String DEFAULT_PROTOCOL  = "https://";
    public static final String DEFAULT_ENDPOINT = "/api/rest/ping";
    public static final String DEFAULT_URL = DEFAULT_PROTOCOL + "www.service.example" + DEFAULT_ENDPOINT;

    private final URL serviceUrl;

    /**
     * Create a new keeperapp service monitor with the default name and
     * endpoint.
     * @throws MalformedURLException when the default URL is not valid.
     */
    public KeeperappServiceMonitor() throws MalformedURLException {
        // The defaults are constants, so the declared MalformedURLException can only come from
        // editing them.
        this(DEFAULT_NAME, DEFAULT_URL);
    }

    /**
     * Constructs a new Keeperapp service monitor.
     *
     * @param name the name of the monitor.
     * @param serviceUrl the URL of the monitored service.
     * @throws MalformedURLException when serviceUrl is not a valid URL.
     */
    public KeeperappServiceMonitor(String name, String serviceUrl) throws MalformedURLException {
    	super(name);
        // Parsing here makes a bad URL fail at construction instead of on the first check.
        this.serviceUrl = new URL(serviceUrl);
    }

    /**
     * Test the underlying service.
     * @return true when keeperapp is reachable, false otherwise.
     */
    @Override
    public boolean doMonitor() {
        // Each check reuses the URL parsed once in the constructor.
        return pingURL(serviceUrl);
    }

    /**
     * Delegates to the base implementation.
     *
     * @param nextState the predicted next state.
     */
    @Override
    public NetworkMonitorState doStart(NetworkMonitorState nextState) {
        // This and the other lifecycle hooks below add nothing to ServiceMonitorBase; override one
        // here to give this monitor its own start, pause or reset handling.
        return super.doStart(nextState);
    }

    /**
     * Delegates to the base implementation.
     *
     * @param nextState the predicted next state.
     */
    @Override
    public NetworkMonitorState doPause(NetworkMonitorState nextState) {
        return super.doPause(nextState);
    }

    /**
     * Delegates to the base implementation.
     *
     * @param nextState the predicted next state.
     */
    @Override
    public NetworkMonitorState doResume(NetworkMonitorState nextState) {
        return super.doResume(nextState);
    }

    /**
     * Delegates to the base implementation.
     *
     * @param nextState the predicted next state.
     */
    @Override
    public NetworkMonitorState doDisable(NetworkMonitorState nextState) {
        return super.doDisable(nextState);
    }

    /**
     * Delegates to the base implementation.
     *
     * @param nextState the predicted next state.
     */
    @Override
    public NetworkMonitorState doEnable(NetworkMonitorState nextState) {
        return super.doEnable(nextState);
    }

    /**
     * Delegates to the base implementation.
     *
     * @param nextState the predicted next state.
     */
    @Override
    public NetworkMonitorState doTerminate(NetworkMonitorState nextState) {
        return super.doTerminate(nextState);
    }

    /**
     * Delegates to the base implementation.
     *
     * @param nextState the predicted next state.
     */
    @Override
    public NetworkMonitorState doReset(NetworkMonitorState nextState) {
        return super.doReset(nextState);
    }
}
