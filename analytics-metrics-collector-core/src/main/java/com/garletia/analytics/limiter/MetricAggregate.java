package com.garletia.analytics.limiter;

/**
 * A metric over the events of an aggregate, as [sum, sum of squares, min, max].
 */
public interface MetricAggregate {

    NamePath getMetricName();

    boolean isDoubleMetric();

    double[] getAsDouble();

    long[] getAsLong();
}
