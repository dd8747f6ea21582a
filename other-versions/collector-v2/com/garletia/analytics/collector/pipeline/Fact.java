/*
 * Holds one event's string dimensions and its named long and double metrics in three maps, along
 * with fixed flags for whether it was aggregated or limited. The set methods never store null
 * values or empty dimension strings; they remove the key instead. The UserEvent methods let the
 * limiter read dimensions and metrics by NamePath, using the path's string form as the key.
 */
package com.garletia.analytics.collector.pipeline;

import com.garletia.analytics.limiter.NamePath;
import com.garletia.analytics.limiter.UserEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Implements the {@link UserEvent} interface and holds the dimensions and
 * metrics of an event.
 */
public class Fact implements UserEvent {

  private final Map<String, String> dimensions;
  private final Map<String, Long> longMetrics;
  private final Map<String, Double> doubleMetrics;
  private final boolean aggregated;
  private final boolean limited;

  public Fact() {
    this(new HashMap<>(), new HashMap<>(), new HashMap<>(), false, false);
  }

  public Fact(boolean aggregated, boolean limited) {
    this(new HashMap<>(), new HashMap<>(), new HashMap<>(), aggregated, limited);
  }

  public Fact(Map<String, String> dimensions) {
    this(dimensions, new HashMap<>(), new HashMap<>(), false, false);
  }

  public Fact(Map<String, String> dimensions, Map<String, Long> longMetrics, Map<String, Double> doubleMetrics,
      boolean aggregated, boolean limited) {
    // The maps are stored as passed, not copied, so set calls change the caller's maps and the
    // caller's changes show here.
    this.dimensions = dimensions;
    this.longMetrics = longMetrics;
    this.doubleMetrics = doubleMetrics;
    this.aggregated = aggregated;
    this.limited = limited;
  }

  @Override
  public String toString() {
    return "Fact[dimensions=" + dimensions + ", longMetrics=" + longMetrics + ", doubleMetrics=" + doubleMetrics
        + ", aggregated=" + aggregated + ", limited=" + limited + "]";
  }

  public Set<String> getDimensions() {
    // Returns the live key set, while getDimensionMap returns a copy that can be changed without
    // affecting this fact.
    return dimensions.keySet();
  }

  public Map<String, String> getDimensionMap() {
    return new HashMap<>(this.dimensions);
  }

  @Nullable
  public String getDimension(String name) {
    return dimensions.get(name);
  }

  public void setDimension(String name, @Nullable String value) {
    // A null or empty value removes the dimension, so an empty string is never stored.
    if (StringUtils.isNotEmpty(value)) {
      dimensions.put(name, value);
    } else {
      dimensions.remove(name);
    }
  }

  public Set<String> getLongMetrics() {
    return longMetrics.keySet();
  }

  @Nullable
  public Long getLongMetric(String name) {
    return longMetrics.get(name);
  }

  /**
   * Null removes the metric rather than storing it; zero is kept as a real value.
   */
  public void setLongMetric(String name, @Nullable Long value) {
    if (value != null) {
      longMetrics.put(name, value);
    } else {
      longMetrics.remove(name);
    }
  }

  public Set<String> getDoubleMetrics() {
    return doubleMetrics.keySet();
  }

  @Nullable
  public Double getDoubleMetric(String name) {
    return doubleMetrics.get(name);
  }

  public void setDoubleMetric(String name, @Nullable Double value) {
    if (value != null) {
      doubleMetrics.put(name, value);
    } else {
      doubleMetrics.remove(name);
    }
  }

  @Override
  @Nullable
  public Object getDimensionValue(NamePath dimName) {
    // Looks up the dimension under the path's string form and returns null when it is absent.
    return getDimension(dimName.toString());
  }

  @Override
  public Object[] getDimensionValues(NamePath[] dimNames) {
    Object[] result = new Object[dimNames.length];

    for (int i = 0; i < dimNames.length; i++) {
      result[i] = getDimensionValue(dimNames[i]);
    }

    return result;
  }

  @Override
  public long[] getLongMetrics(NamePath[] metricNames) {
    long[] result = new long[metricNames.length];

    for (int i = 0; i < metricNames.length; i++) {
      // A missing metric reads as 0, so an absent metric and a zero metric look the same here.
      result[i] = (Long) ObjectUtils.defaultIfNull(getLongMetric(metricNames[i].toString()), 0L);
    }

    return result;
  }

  @Override
  public double[] getDoubleMetrics(NamePath[] metricNames) {
    double[] result = new double[metricNames.length];

    for (int i = 0; i < metricNames.length; i++) {
      // Same default as the long case: missing double metrics read as 0.0.
      result[i] = (Double) ObjectUtils.defaultIfNull(getDoubleMetric(metricNames[i].toString()), 0D);
    }

    return result;
  }

  /**
   * Indicates whether this event has been aggregated with other events.
   */
  public boolean isAggregated() {
    return aggregated;
  }

  /**
   * Indicates whether this event comes from a data set that has been limited and
   * contains a sample of the events.
   */
  public boolean isLimited() {
    return limited;
  }
}
