package com.veltalix.util.networkmonitor;

/**
 * ServiceMonitorData - A container for the monitor's message data.
 */
public class ServiceMonitorData {

  private String serviceName = "unknown";

  // The total number of messages sent during the session.
  private int totalSamplesSent = 0;

  // The total number of messages received during the session.
  private int totalSamplesReceived = 0;

  // The total number of messages lost during the session.
  private int totalSamplesLost = 0;

  // The total number of dropouts during the session.
  private int totalOutages = 0;

  // The total number of recoveries after a dropout during the session.
  private int totalRecoveries = 0;

  // The current number of lost messages since the last outage or recovery.
  private short samplesLost = 0;

  public ServiceMonitorData(String serviceName) {
    this.serviceName = serviceName;
  }

  public String getServiceName() {
    return serviceName;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  public void reset() {
    totalSamplesLost = 0;
    totalSamplesReceived = 0;
    totalSamplesSent = 0;
    totalOutages = 0;
    totalRecoveries = 0;
    samplesLost = 0;
  }

  public int getTotalSamplesSent() {
    return totalSamplesSent;
  }

  public void setTotalSamplesSent(int totalSamplesSent) {
    this.totalSamplesSent = totalSamplesSent;
  }

  public void incrementTotalSamplesSent() {
    this.totalSamplesSent++;
  }

  public int getTotalSamplesReceived() {
    return totalSamplesReceived;
  }

  public void setTotalSamplesReceived(int totalSamplesReceived) {
    this.totalSamplesReceived = totalSamplesReceived;
  }

  public void incrementTotalSamplesReceived() {
    this.totalSamplesReceived++;
  }

  public int getTotalSamplesLost() {
    return totalSamplesLost;
  }

  public void setTotalSamplesLost(int totalSamplesLost) {
    this.totalSamplesLost = totalSamplesLost;
  }

  public void incrementTotalSamplesLost() {
    this.totalSamplesLost++;
  }

  public int getTotalOutages() {
    return totalOutages;
  }

  public void setTotalOutages(int totalOutages) {
    this.totalOutages = totalOutages;
  }

  public void incrementTotalOutages() {
    this.totalOutages++;
  }

  public int getTotalRecoveries() {
    return totalRecoveries;
  }

  public void setTotalRecoveries(int totalRecoveries) {
    this.totalRecoveries = totalRecoveries;
  }

  public void incrementTotalRecoveries() {
    this.totalRecoveries++;
  }

  public short getSamplesLost() {
    return samplesLost;
  }

  public void setSamplesLost(short samplesLost) {
    this.samplesLost = samplesLost;
  }

  public void incrementSamplesLost() {
    this.samplesLost++;
  }
}
