package com.veltalix.util.networkmonitor;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.util.networkmonitor.exception.NetworkMonitorException;
import com.veltalix.util.networkmonitor.exception.NetworkMonitorStateException;
import com.veltalix.util.networkmonitor.exception.NetworkMonitorStateWarning;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 *  An API to track the availability of Network services.
 *
 * You can configure your own notion of what it means for a service to be available
 * by subclassing ServiceMonitorBase:
 * <pre>
 *  public class MyServiceMonitor extends ServiceMonitorBase {
 *    public MyServiceMonitor() {
 *      super("my-service-monitor");
 *    }
 *
 *    public boolean doMonitor() {
 *      // however your app defines the service as ready/available.
 *      return dangerousSystem.isOperating() &&
 *             aGlobalFlag.isTrue() &&
 *             httpRequestReturnsExpectedResult();
 *    }
 *  }
 * </pre>
 *
 * Then to actually use this:
 *
 * <pre>
 *      MyServiceMonitor ms = new MyServiceMonitor();
 *      nm.addServiceMonitor(ms);
 *      nm.doServiceAction(ms, NetworkMonitorAction.Start);
 *      if (nm.getIsAvailable(ms.getName())) {
 *          // Do the thing.
 *      } else {
 *          // Recover on failure.
 *      }
 * </pre>
 */
@Singleton
public class NetworkMonitor {
    private static final Logger logger = LogManager.getLogger(NetworkMonitor.class);

    /// Standard number of seconds between availability checks.
    public static final long SERVICE_STANDARD_CHECK_INTERVAL_SECS = 5L;

    /// Number of seconds between availability checks in an emergency.
    public static final long SERVICE_EMERGENCY_CHECK_INTERVAL_SECS = 2L;

    public static final int STATUS_BRIEF = 0;

    public static final int STATUS_FULL = 1;

    public enum StatisticsType {
        BRIEF,
        FULL
    }

    /* The services for which statistics will be collected. */
    private Map<String, ServiceMonitor> services = new HashMap<>();

    /**
     * Starts with no services; each must be added with addServiceMonitor before it can be queried
     * or driven.
     */
    @Inject
    public NetworkMonitor() {
    }

    /** Stops all of the monitoring for this network monitor service. */
    public void shutdown() {
        logger.info("Terminating network monitor");
        // Only stops each monitor; the map keeps them, so status and availability stay readable
        // after shutdown.
        services.forEach((name, service) -> service.shutdown());
    }

    /**
     * Checks to see if a particular service denoted by serviceName is
     * currently available.
     *
     * @param serviceName the name of the service being queried
     *
     * @return the availability status of the given serviceName
     * @throws NetworkMonitorException if the given serviceName does not exist
     */
    public boolean getIsAvailable(String serviceName) throws NetworkMonitorException {
        ServiceMonitor service = services.get(serviceName);
        // An unknown name raises instead of returning false, so a missing registration is not
        // mistaken for an outage.
        if (service == null) {
            throw new NetworkMonitorException("NetworkMonitor.doServiceAction: serviceName " + serviceName + " is not known.");
        }
        return service.isAvailable();
    }

    /**
     * Gets the current status of all monitored services
     * @return the current status of all monitored networks
     */
    public JSONObject getStatus() {
        return getStatus(StatisticsType.BRIEF);
    }

    public JSONObject getStatus(StatisticsType form) {
        // Anything but BRIEF, null included, yields the full statistics.
        if (form == StatisticsType.BRIEF) {
            return getBriefStatus();
        } else {
            return getFullStatus();
        }
    }

    /**
     * Gets the brief statistics of each service.
     * @return the brief status of all monitored services
     */
    public JSONObject getBriefStatus() {
        JSONObject status = new JSONObject();
        // Keyed by service name; with no services registered the result is an empty object.
        services.forEach((name, service) -> status.put(name, service.getStats(false)));
        return status;
    }
    /**
     * Gets the full statistics of each service.
     * @return the current status of all monitored networks
     */
    public JSONObject getFullStatus() {
        JSONObject status = new JSONObject();
        services.forEach((name, service) -> status.put(name, service.getStats(true)));
        return status;
    }

    /** Adds a network service to be monitored by this NetworkMonitor */
    public ServiceMonitor addServiceMonitor(ServiceMonitor serviceMonitor) {
        // Names are map keys: adding a second monitor with an existing name replaces the first,
        // which then drops out of shutdown and status.
        services.put(serviceMonitor.getName(), serviceMonitor);
        serviceMonitor.setNetworkMonitor(this);
        // Returns its argument so a new monitor can be registered and kept in one expression.
        return serviceMonitor;
    }

    /**
     * Perform an action on a currently-known network service
     */
    public NetworkMonitorState doServiceAction(String serviceName, NetworkMonitorAction action)
            throws NetworkMonitorException
    {
        // Checked explicitly because HashMap accepts a null key, so get(null) would not fail by
        // itself.
        if (serviceName == null) {
            throw new NetworkMonitorException("NetworkMonitor.doServiceAction: serviceName cannot be null");
        }
        ServiceMonitor service = services.get(serviceName);
        if (service == null) {
            throw new NetworkMonitorException("NetworkMonitor.doServiceAction: serviceName " + serviceName + " is not known.");
        }
        return doServiceAction(service, action);
    }

    /**
     * Perform an action on a currently-known network service
     */
    public NetworkMonitorState doServiceAction(
            ServiceMonitor service,
            NetworkMonitorAction action
    ) throws NetworkMonitorStateException, NetworkMonitorStateWarning
    {
        // This overload does not look the service up, so it also acts on monitors never added
        // here.
        return service.doAction(action);
    }

    // Manual demonstration of the monitor.
    public static void main(String[] args) {
        String testUrl = "https://dev.service.example/api/rest/ping";
        try {
            NetworkMonitor monitor = new NetworkMonitor();
            ServiceMonitor serviceMonitor = new KeeperappServiceMonitor(KeeperappServiceMonitor.DEFAULT_NAME, testUrl);
            monitor.addServiceMonitor(serviceMonitor);
            // Shortens the check period to 3 seconds before Start.
            serviceMonitor.setMonitorPeriodInSeconds(3L);
            monitor.doServiceAction(serviceMonitor, NetworkMonitorAction.Start);

            /* Simulates a network outage by calling pause then resume.  */
            Timer timer = new Timer();
            // Timeline from now: pause at 5 s, resume at 12 s, unplug prompt at 15 s, shutdown at
            // 40 s, so the service stays paused for 7 s.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        monitor.doServiceAction(serviceMonitor, NetworkMonitorAction.Pause);
                    } catch (NetworkMonitorStateException | NetworkMonitorStateWarning ex) {
                        // A failed transition is printed and the demo carries on; the other tasks
                        // still run.
                        ex.printStackTrace();
                    }
                }
            }, 5000L);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        monitor.doServiceAction(serviceMonitor, NetworkMonitorAction.Resume);
                    } catch (NetworkMonitorStateException | NetworkMonitorStateWarning ex) {
                        ex.printStackTrace();
                    }
                }
            }, 12000L);

            /* Ask a user to disconnect their ethernet cable to demonstrate a more visceral network outage. */
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    System.out.println("\nUNPLUG THE NETWORK CABLE\n");
                }
            }, 15000L);

            /* Automatically shutdown the service after 40 seconds. */
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        monitor.shutdown();
                        serviceMonitor.printStats();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The broad catch above lets this always run; new Timer() uses a non-daemon
                    // thread, so the JVM would not exit without cancel.
                    timer.cancel();
                }
            }, 40000L);
        } catch (MalformedURLException ex) {
            // Only failures before the timers are scheduled reach these handlers; errors inside
            // the tasks are handled there.
            logger.error("Invalid URL: {}, {}", testUrl, ex.getMessage());
        } catch (NetworkMonitorStateException ex) {
            logger.error("Error during network monitoring: " + ex.getMessage());
            ex.printStackTrace();
        } catch (NetworkMonitorStateWarning ex) {
            logger.warn("warning during network monitoring: " + ex.getMessage());
            ex.printStackTrace();
        }
    }
}
