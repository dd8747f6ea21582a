package com.garletia.analytics.collector.pipeline;

import java.util.Collection;

/**
 * Collects events between two scheduled runs of a ScheduledReducer and gives back what they
 * reduce to.
 */
public interface EventCollector<I, O> {

    void add(Event<I> event);

    Collection<Event<O>> collect();
}
