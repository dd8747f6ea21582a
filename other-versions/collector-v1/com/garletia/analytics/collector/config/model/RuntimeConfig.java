/*
 * Holds the top-level runtime configuration as a mutable bean. It stores an id, a harvester
 * section, lists of event configs and event aggregations, four numeric limits, a free string value
 * and a metric log section. The setters assign references as given, and nothing is checked or
 * defaulted, so every field is null until it is set.
 */
package com.garletia.analytics.collector.config.model;

import java.util.List;

public class RuntimeConfig {

  private RuntimeId id;

  private HarvesterConfig harvester;

  /**
   * Both lists are kept by reference, so changes the caller makes to them later are visible
   * through the getters.
   */
  private List<EventConfig> eventConfigs;

  private List<EventAggregation> eventAggregations;

  /**
   * These four limits are boxed Integers, so each one can be null when it is not configured.
   * Unboxing a null into an int throws NullPointerException, so readers must check for null first.
   */
  private Integer prebufferMaxSize;

  private Integer combinerMaxSize;

  private Integer aggregationTimeInterval;

  private Integer aggregationTopN;

  private String otherValue;

  /**
   * The metric log section is a MetricLog object whose size and file count are strings.
   */
  private MetricLog metricLog;

  public RuntimeId getId() {
    return id;
  }

  public void setId(RuntimeId id) {
    this.id = id;
  }

  public HarvesterConfig getHarvester() {
    return harvester;
  }

  public void setHarvester(HarvesterConfig harvester) {
    this.harvester = harvester;
  }

  public List<EventConfig> getEventConfigs() {
    return eventConfigs;
  }

  public void setEventConfigs(List<EventConfig> eventConfigs) {
    this.eventConfigs = eventConfigs;
  }

  public List<EventAggregation> getEventAggregations() {
    return eventAggregations;
  }

  public void setEventAggregations(List<EventAggregation> eventAggregations) {
    this.eventAggregations = eventAggregations;
  }

  public Integer getPrebufferMaxSize() {
    return prebufferMaxSize;
  }

  public void setPrebufferMaxSize(Integer prebufferSize) {
    this.prebufferMaxSize = prebufferSize;
  }

  public Integer getCombinerMaxSize() {
    return combinerMaxSize;
  }

  public void setCombinerMaxSize(Integer combinerMaxSize) {
    this.combinerMaxSize = combinerMaxSize;
  }

  public Integer getAggregationTimeInterval() {
    return aggregationTimeInterval;
  }

  public void setAggregationTimeInterval(Integer aggregationTimeInterval) {
    this.aggregationTimeInterval = aggregationTimeInterval;
  }

  public Integer getAggregationTopN() {
    return aggregationTopN;
  }

  public void setAggregationTopN(Integer aggregationTopN) {
    this.aggregationTopN = aggregationTopN;
  }

  public String getOtherValue() {
    return otherValue;
  }

  public void setOtherValue(String otherValue) {
    this.otherValue = otherValue;
  }

  public MetricLog getMetricLog() {
    return metricLog;
  }

  public void setMetricLog(MetricLog metricLog) {
    this.metricLog = metricLog;
  }

}
