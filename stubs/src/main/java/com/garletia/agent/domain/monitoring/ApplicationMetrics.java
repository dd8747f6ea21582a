// Stand-in for the monitoring agent framework: the metrics the agent sampled for one application.
package com.garletia.agent.domain.monitoring;

import java.util.List;

public class ApplicationMetrics {

  private final String applicationName;
  private final List<Metric> metrics;

  public ApplicationMetrics(String applicationName, List<Metric> metrics) {
    this.applicationName = applicationName;
    this.metrics = metrics;
  }

  public String getApplicationName() {
    return applicationName;
  }

  public List<Metric> getMetrics() {
    return metrics;
  }
}
