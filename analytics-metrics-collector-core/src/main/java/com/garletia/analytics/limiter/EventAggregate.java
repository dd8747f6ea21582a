package com.garletia.analytics.limiter;

import com.garletia.analytics.limiter.data.OtherValue;

/**
 * The events of one output row: a sample of them, the values of the collapsible dimensions (OTHER
 * where values were folded together) and the aggregates of their metrics.
 */
public interface EventAggregate {

    /**
     * The value of a collapsible dimension whose values were folded together.
     */
    Object OTHER = OtherValue.OTHER;

    int getEventCount();

    UserEvent getSampleEvent();

    NamePath[] getCollapsibleDimensions();

    Object[] getCollapsibleValues();

    /**
     * Null when no metric is configured.
     */
    MetricAggregate[] getMetricAggregates();
}
