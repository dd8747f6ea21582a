package com.garletia.analytics.collector.pipeline;

import java.util.Collection;

/**
 * Produces events from nothing, for example the common dimensions of a batch.
 */
public interface EventProducer<T> {

    Collection<Event<T>> produce();
}
