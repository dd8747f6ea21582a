package com.garletia.analytics.collector.pipeline;

import java.util.Collection;

/**
 * Maps one event to any number of events. A null or empty result drops the input event.
 */
public interface EventMapper<I, O> {

    Collection<Event<O>> process(Event<I> event);
}
