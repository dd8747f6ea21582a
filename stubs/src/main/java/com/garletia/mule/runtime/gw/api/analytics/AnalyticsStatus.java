// Stand-in for the API gateway runtime (Mule 4): whether analytics are collected for the API behind an application's flow.
package com.garletia.mule.runtime.gw.api.analytics;

import com.garletia.mule.runtime.gw.model.ApiKey;

public class AnalyticsStatus {

  public enum Status {
    ENABLED,
    DISABLED
  }

  private final Status status;
  private final String appName;
  private final String flowName;
  private final ApiKey apiKey;

  public AnalyticsStatus(Status status, String appName, String flowName, ApiKey apiKey) {
    this.status = status;
    this.appName = appName;
    this.flowName = flowName;
    this.apiKey = apiKey;
  }

  public Status getStatus() {
    return status;
  }

  @Override
  public String toString() {
    return "AnalyticsStatus[" + status + ", " + appName + "/" + flowName + ", api " + apiKey + "]";
  }
}
