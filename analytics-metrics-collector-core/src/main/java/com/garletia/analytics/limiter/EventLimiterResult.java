package com.garletia.analytics.limiter;

/**
 * The output rows of one group of events with equal retaining dimensions.
 */
public interface EventLimiterResult {

    EventAggregate[] getEventAggregates();

    boolean isAggregated();

    /**
     * True when values were folded into OTHER.
     */
    boolean isLimited();
}
