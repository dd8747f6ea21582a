// Stand-in for the monitoring agent framework: one sampled value of a monitored metric.
package com.garletia.agent.domain.monitoring;

public class Metric {

  private final String name;
  private final Number value;
  private final Long timestamp;

  public Metric(String name, Number value, Long timestamp) {
    this.name = name;
    this.value = value;
    this.timestamp = timestamp;
  }

  public String getName() {
    return name;
  }

  public Number getValue() {
    return value;
  }

  public Long getTimestamp() {
    return timestamp;
  }
}
