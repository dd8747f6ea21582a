/*
 * Holds the settings of one event aggregation as a plain mutable bean: the names of an aggregated
 * event and its base event, a period, two lists of metric names, two lists of dimension names and
 * three size limits. Each getter returns exactly what its setter last stored, with no checks or
 * copies, so the lists are shared with whoever set them and later changes to those lists show up
 * here.
 */
package com.garletia.analytics.collector.config.model;

import java.util.List;

public class EventAggregation {

  private String aggregatedEventName;

  private String baseEventName;

  /**
   * A primitive long, so it reads 0 until set; nothing here rejects zero or negative values.
   */
  private long aggregationPeriod;

  /**
   * These reference fields start as null and stay null unless a setter is called, so callers must
   * handle a null list.
   */
  private List<String> longMetrics;

  private List<String> doubleMetrics;

  private List<String> retainingDimensions;

  private List<String> collapsableDimensions;

  /**
   * The three size limits, like the period, default to 0 and are stored without range checks.
   */
  private long outputSize;

  private long containerSize;

  private long samplingSize;

  public String getAggregatedEventName() {
    return aggregatedEventName;
  }

  public void setAggregatedEventName(String aggregatedEventName) {
    this.aggregatedEventName = aggregatedEventName;
  }

  public String getBaseEventName() {
    return baseEventName;
  }

  public void setBaseEventName(String baseEventName) {
    this.baseEventName = baseEventName;
  }

  public long getAggregationPeriod() {
    return aggregationPeriod;
  }

  public void setAggregationPeriod(long aggregationPeriod) {
    this.aggregationPeriod = aggregationPeriod;
  }

  public List<String> getLongMetrics() {
    return longMetrics;
  }

  public void setLongMetrics(List<String> longMetrics) {
    this.longMetrics = longMetrics;
  }

  public List<String> getDoubleMetrics() {
    return doubleMetrics;
  }

  public void setDoubleMetrics(List<String> doubleMetrics) {
    this.doubleMetrics = doubleMetrics;
  }

  public List<String> getRetainingDimensions() {
    return retainingDimensions;
  }

  public void setRetainingDimensions(List<String> retainingDimensions) {
    this.retainingDimensions = retainingDimensions;
  }

  public List<String> getCollapsableDimensions() {
    return collapsableDimensions;
  }

  public void setCollapsableDimensions(List<String> collapsableDimensions) {
    this.collapsableDimensions = collapsableDimensions;
  }

  public long getOutputSize() {
    return outputSize;
  }

  public void setOutputSize(long outputSize) {
    this.outputSize = outputSize;
  }

  public long getContainerSize() {
    return containerSize;
  }

  public void setContainerSize(long containerSize) {
    this.containerSize = containerSize;
  }

  public long getSamplingSize() {
    return samplingSize;
  }

  public void setSamplingSize(long samplingSize) {
    this.samplingSize = samplingSize;
  }

}
