/*
 * Serializes calls to a wrapped event collector: adding and collecting both run under one private
 * lock, so threads going through this wrapper never interleave them.
 */
package com.garletia.analytics.collector.pipeline;

import java.util.Collection;

public class SynchronizedEventCollector<I, O> implements EventCollector<I, O> {
    private final Object eventCollectorLock = new Object();

    private EventCollector<I, O> eventCollector;

    public SynchronizedEventCollector(EventCollector<I, O> eventCollector) {
        // Setting the field under the same lock makes it visible to any thread that later takes
        // that lock.
        synchronized (eventCollectorLock) {
            this.eventCollector = eventCollector;
        }
    }

    @Override
    public void add(Event<I> event) {
        synchronized (eventCollectorLock) {
            eventCollector.add(event);
        }
    }

    @Override
    public Collection<Event<O>> collect() {
        synchronized (eventCollectorLock) {
            return eventCollector.collect();
        }
    }
}
