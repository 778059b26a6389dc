/*
 * Checks a service's reachability on a java.util.Timer and runs a small state machine over start,
 * pause, resume, disable, enable, terminate and reset actions. doAction asks
 * NetworkMonitorStateManager for the next state and passes it to the matching doX method, which
 * stores it in currentState. The timer task reads that state on every tick. Subclasses override
 * doMonitor to do the check and can use pingURL, which counts sends, receipts and losses in a
 * ServiceMonitorData and sets isConnectionLost when losses reach the dropout threshold. While the
 * connection is lost, the task reschedules itself at the emergency interval, then returns to the
 * standard interval once a ping succeeds.
 */
package com.veltalix.util.networkmonitor;

import com.veltalix.util.networkmonitor.exception.NetworkMonitorStateException;
import com.veltalix.util.networkmonitor.exception.NetworkMonitorStateWarning;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public abstract class ServiceMonitorBase implements ServiceMonitor {

  private static final Logger logger = LogManager.getLogger(ServiceMonitorBase.class);

  /**
   * The timer thread waits on this condition while paused; doResume, doDisable and doTerminate
   * call signalAll so it rechecks currentState.
   */
  final Lock lock = new ReentrantLock();
  final Condition serviceMonitorLock = lock.newCondition();

  public static final int DEFAULT_DROPOUT_THRESHOLD = 2;
  public static final int DEFAULT_TIMEOUT_THRESHOLD = 500;

  protected String name = "service monitor";

  protected NetworkMonitor networkMonitor = null;
  /**
   * Volatile because caller threads write it through the doX methods and the timer thread reads
   * it.
   */
  protected volatile NetworkMonitorState currentState = NetworkMonitorState.Ready;
  protected TimerTask monitoringTask = null;
  protected Timer monitoringTimer = null;

  protected ServiceMonitorData data = null;

  protected SSLSocketFactory trustAllSSLSocketFactory = null;

  /**
   * pingURL sets isConnectionLost, and isAvailable and the timer task read it.
   * isRecoveringConnection marks that the timer is running at the emergency interval.
   */
  protected volatile boolean isConnectionLost = false;
  protected volatile boolean isRecoveringConnection = false;
  /**
   * Outage total at the moment isConnectionLost was last set, so each new outage raises the flag
   * only once.
   */
  protected int lastDropoutCount = 0;

  protected HostnameVerifier acceptAllHostnameVerifier = (String hostname, SSLSession session) -> true;

  private Short dropoutThreshold = DEFAULT_DROPOUT_THRESHOLD;
  private Short timeoutThreshold = DEFAULT_TIMEOUT_THRESHOLD;
  /**
   * The interval in use, switched to the emergency interval during recovery;
   * standardPeriodInSeconds keeps the configured value to restore afterwards.
   */
  private long monitorPeriodInSeconds = NetworkMonitor.SERVICE_STANDARD_CHECK_INTERVAL_SECS;
  private long standardPeriodInSeconds = NetworkMonitor.SERVICE_STANDARD_CHECK_INTERVAL_SECS;

  public ServiceMonitorBase(String name) {
    this.name = name;
    data = new ServiceMonitorData(name);
  }

  @Override
  public boolean isAvailable() {
    return !this.isConnectionLost;
  }

  @Override
  public void shutdown() {
    // Only a started monitor has a timer, so a monitor that was never started is left alone.
    if (monitoringTimer != null) {
      try {
        // Terminate only changes the state; the task cancels its own timer on its next tick
        // through the default branch.
        this.doAction(NetworkMonitorAction.Terminate);
      } catch (NetworkMonitorStateException ex) {
        logger.error("ERROR shutting down {}", name);
        ex.printStackTrace();
      } catch (NetworkMonitorStateWarning wsex)  {
        // Ignore warning.
      }
    }

  }

  @Override
  public ServiceMonitor setNetworkMonitor(NetworkMonitor networkMonitor) {
    this.networkMonitor = networkMonitor;
    return this;
  }

  /**
   * get monitorPeriodInSeconds
   * @return monitorPeriodInSeconds
   */
  @Override
  public long getMonitorPeriodInSeconds() {
    return monitorPeriodInSeconds;
  }

  /**
   * set monitorPeriodInSeconds
   * @param monitorPeriodInSeconds how often to check the status of the service
   */
  @Override
  public void setMonitorPeriodInSeconds(long monitorPeriodInSeconds) {
    // Both are set so the value survives a recovery cycle. A timer that is already scheduled keeps
    // its old period until doStart schedules again.
    this.monitorPeriodInSeconds = monitorPeriodInSeconds;
    this.standardPeriodInSeconds = monitorPeriodInSeconds;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public NetworkMonitorState getCurrentState() {
    return currentState;
  }

  public ServiceMonitor setCurrentState(NetworkMonitorState state) {
    currentState = state;
    logger.info("{} is now {}", name, state.toString());
    return this;
  }

  @Override
  public boolean doMonitor() {
    return true;
  }

  @Override
  public NetworkMonitorState doAction(NetworkMonitorAction action) throws NetworkMonitorStateException, NetworkMonitorStateWarning {
    // Any exception from the state manager propagates before a doX method runs.
    NetworkMonitorState nextState = NetworkMonitorStateManager.getNextState(currentState, action);
    switch (action) {
      case Start:
        return doStart(nextState);
      case Pause:
        return doPause(nextState);
      case Resume:
        return doResume(nextState);
      case Disable:
        return doDisable(nextState);
      case Enable:
        return doEnable(nextState);
      case Terminate:
        return doTerminate(nextState);
      case Reset:
        return doReset(nextState);
      default:
        throw new NetworkMonitorStateException("ServiceMonitor.doAction: Unknown action: " + action);
    }
  }

  public void resetStats() {
    resetStats(false);
  }

  /**
   * Passing true also restores the dropout threshold to 2 and the timeout to 500; the period is
   * not changed.
   */
  public void resetStats(boolean resetThresholds) {
    data.reset();
    if (resetThresholds) {
      dropoutThreshold = DEFAULT_DROPOUT_THRESHOLD;
      timeoutThreshold = DEFAULT_TIMEOUT_THRESHOLD;
    }
  }

  @Override
  public NetworkMonitorState doStart(NetworkMonitorState state) {
    logger.info("Starting {}", name);
    // A TimerTask can be scheduled only once, so the recovery branches null both fields before
    // calling doStart, which builds a fresh timer and task at the new period.
    if (monitoringTask == null || monitoringTimer == null) {
      monitoringTimer = new Timer();

      monitoringTask = new TimerTask() {
        public void run() {
          logger.trace("Service monitor task starting");
          // The loop re-awaits after spurious wakeups or interrupts and ends only when the state
          // leaves Paused.
          while (currentState == NetworkMonitorState.Paused) {
            try {
              lock.lock();
              try {
                serviceMonitorLock.await();
              } finally {
                lock.unlock();
              }
            } catch (InterruptedException ex) {
              // Squelch.
            }
          }

          switch (currentState) {
            case Running:
              doMonitor();
              // If currently not in recovery mode and connection lost then enter recovery mode by starting this monitor again.
              if (isConnectionLost && !isRecoveringConnection ) {
                logger.error("{} entering network recovery mode", name);
                // Cancelling from inside run lets the current run finish but stops further ticks.
                monitoringTimer.cancel();
                monitoringTimer = null;
                monitoringTask = null;
                isRecoveringConnection = true;
                monitorPeriodInSeconds = NetworkMonitor.SERVICE_EMERGENCY_CHECK_INTERVAL_SECS;
                doStart(NetworkMonitorState.Running);
              }
              // If currently in recovery mode and connection is restored then reset everything.
              if (isRecoveringConnection && !isConnectionLost) {
                logger.info("{} connection recovered", name);
                monitoringTimer.cancel();
                monitoringTimer = null;
                monitoringTask = null;
                isRecoveringConnection = false;
                monitorPeriodInSeconds = standardPeriodInSeconds;
                data.incrementTotalRecoveries();
                // Clears the in-progress loss count, so the next outage needs a full dropout
                // threshold of fresh failures.
                data.setSamplesLost((short) 0);
                doStart(NetworkMonitorState.Running);
              }
              break;
            case Paused:
              // move on...
              break;
            default:
              // These states will result in exiting this thread.
              monitoringTimer.cancel();
              monitoringTimer = null;
              monitoringTask = null;
              break;
          }
          logger.trace("Service monitor task exiting");
        }
      };
    }
    setCurrentState(state);
    // The first run starts with no delay, and the period is in milliseconds; for example, 60
    // seconds becomes 60000.
    monitoringTimer.schedule(monitoringTask, 0, monitorPeriodInSeconds * 1000);
    return currentState;
  }

  @Override
  public NetworkMonitorState doPause(NetworkMonitorState state) {
    logger.info("Pausing {}", name);
    setCurrentState(state);
    return currentState;
  }

  @Override
  public NetworkMonitorState doResume(NetworkMonitorState state) {
    logger.info("Resuming {}", name);
    setCurrentState(state);
    // signalAll must be called while holding the lock; it wakes a task thread that is waiting
    // while paused.
    lock.lock();
    try {
      serviceMonitorLock.signalAll();
    } finally {
      lock.unlock();
    }
    return state;
  }

  @Override
  public NetworkMonitorState doDisable(NetworkMonitorState state) {
    logger.info("Disabling {}", name);
    setCurrentState(state);
    lock.lock();
    try {
      serviceMonitorLock.signalAll();
    } finally {
      lock.unlock();
    }
    return state;
  }

  @Override
  public NetworkMonitorState doEnable(NetworkMonitorState state) {
    logger.info("Enabling {}", name);
    // No signal is sent here, so a thread waiting while paused is not woken by Enable.
    setCurrentState(state);
    return state;
  }

  @Override
  public NetworkMonitorState doTerminate(NetworkMonitorState state) {
    logger.info("Terminating {}", name);
    setCurrentState(state);
    lock.lock();
    try {
      serviceMonitorLock.signalAll();
    } finally {
      lock.unlock();
    }
    return state;
  }

  @Override
  public NetworkMonitorState doReset(NetworkMonitorState state) {
    logger.info("Resetting {}", name);
    // Clears every counter but leaves lastDropoutCount, the thresholds and the period as they are.
    data.reset();
    setCurrentState(state);
    return state;
  }

  @Override
  public JSONObject getStats(boolean verbose) {
    JSONObject stats = new JSONObject();
    stats.put("outages", data.getTotalOutages())
        .put("recoveries", data.getTotalRecoveries())
        .put("messages sent", data.getTotalSamplesSent())
        .put("messages received", data.getTotalSamplesReceived())
        .put("messages lost", data.getTotalSamplesLost())
    ;

    // Verbose adds the count of losses since the last outage or recovery.
    if (verbose) {
      stats.put("current messages lost", data.getSamplesLost());
    }

    return stats;
  }

  @Override
  public JSONObject printStats() {
    return printStats(false);
  }

  @Override
  public JSONObject printStats(boolean verbose) {
    JSONObject stats = getStats(verbose);
    // Pretty-prints with an indent of four spaces.
    System.out.println(stats.toString(4));
    return stats;
  }



  /**
   * get dropoutThreshold
   * @return dropoutThreshold
   */
  public Short getDropoutThreshold() {
    return dropoutThreshold;
  }

  /**
   * set dropoutThreshold
   * @param dropoutThreshold the number of failed connection attempts before reporting the service unavailable
   */
  public void setDropoutThreshold(Short dropoutThreshold) {
    this.dropoutThreshold = dropoutThreshold;
  }

  /**
   * get timeoutThreshold
   * @return timeoutThreshold
   */
  public Short getTimeoutThreshold() {
    return timeoutThreshold;
  }

  /**
   * set timeoutThreshold
   * @param timeoutThreshold the timeout threshold
   */
  public void setTimeoutThreshold(Short timeoutThreshold) {
    this.timeoutThreshold = timeoutThreshold;
  }

  /**
   * Returns true when the GET completes. On an exception it counts a lost sample and may record an
   * outage.
   */
  public boolean pingURL(URL url) {
    data.incrementTotalSamplesSent();
    try {
      logger.trace("Pinging {}", url.toString());
      String response = get(url);
      logger.trace("Ping response = {}", response);
      data.incrementTotalSamplesReceived();
      // get does not throw just because the status code is 400 or higher, so such replies still
      // count as received and clear the loss flag.
      isConnectionLost = false;
      return true;
    } catch (Exception ex) {
      logger.error("Error during ping: {}", ex.getMessage());
      if (logger.isDebugEnabled()) {
        ex.printStackTrace();
      }
      data.incrementSamplesLost();
      data.incrementTotalSamplesLost();
      // When the threshold is reached, one outage is counted and the run of losses starts again
      // from zero.
      if (data.getSamplesLost() >= dropoutThreshold) {
        data.incrementTotalOutages();
        data.setSamplesLost((short) 0);
      }
      // Outages counted during recovery do not update lastDropoutCount. After recovery ends, the
      // first failed ping can therefore raise the flag again at once.
      if (!isRecoveringConnection && data.getTotalOutages() > lastDropoutCount) {
        isConnectionLost = true;
        lastDropoutCount = data.getTotalOutages();
      }
    }
    return false;
  }

  /**
   * HTTP GET request to the specified URL
   * @param apiUrl HTTPS endpoint
   * @return Response as a string
   * @throws IOException for connection problems
   */
  public String get(URL apiUrl) throws IOException {
    HttpsURLConnection con = null;
    int httpResponseCode = 0;
    BufferedReader inputReader = null;
    String result = "error";
    try {
      logger.debug("GET: {}", apiUrl.toString());
      // The cast requires an https URL; any other URL throws ClassCastException, which pingURL
      // counts as a lost sample.
      con = (HttpsURLConnection) apiUrl.openConnection();

      con.setRequestMethod("GET");
      con.setRequestProperty("Content-Type", "text/plain");
      con.setRequestProperty("User-Agent", "Keeper SSO Connect o" + "14.0.0");
      // Both timeouts take the threshold in milliseconds, 500 by default.
      con.setConnectTimeout(timeoutThreshold);
      con.setReadTimeout(timeoutThreshold);
      con.setAllowUserInteraction(false);
      con.setDoOutput(false);
      con.connect();
      httpResponseCode = con.getResponseCode();

      // Statuses below 300 read the body, and all others read the error stream. Lines are joined
      // with no separators.
      if (httpResponseCode < 300) {
        if (con.getInputStream() != null) {
          inputReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
        }
      } else {
        if (con.getErrorStream() != null) {
          inputReader = new BufferedReader(new InputStreamReader(con.getErrorStream()));
        }
      }
      StringBuilder message = new StringBuilder();
      if (inputReader != null) {
        String inputLine;
        while ((inputLine = inputReader.readLine()) != null) {
          message.append(inputLine);
        }
      }
      result = message.toString();
      if (httpResponseCode >= 400) {
        logger.error("GET http error code: \"{}\"", httpResponseCode);
        logger.error("GET api http error response: \"{}\"", result);
      }
    } finally {
      if (con != null) {
        // Disconnecting in finally releases the connection even when reading fails.
        con.disconnect();
      }
    }

    return result;
  }

}
