package com.garletia.analytics.limiter;

/**
 * An event the limiter reads: dimension values and long and double metrics, by name.
 */
public interface UserEvent {

    Object getDimensionValue(NamePath dimName);

    Object[] getDimensionValues(NamePath[] dimNames);

    long[] getLongMetrics(NamePath[] metricNames);

    double[] getDoubleMetrics(NamePath[] metricNames);
}
