/*
 * An event mapper whose output for each event is that event alone.
 */
package com.garletia.analytics.collector.pipeline;

import java.util.Collection;
import java.util.Collections;

/**
 * Passes every event on unchanged.
 */
public class IdentityMapper<T> implements EventMapper<T, T> {

    @Override
    public Collection<Event<T>> process(Event<T> event) {
        // The returned set is immutable.
        return Collections.singleton(event);
    }
}
