package com.garletia.analytics.collector.pipeline;

/**
 * A step that keeps events by grouping key until their group is complete.
 */
public interface EventCorrelator {

    /**
     * True while an event with this grouping key waits for the rest of its group.
     */
    boolean containsEventWithGroupingKey(Object key);
}
