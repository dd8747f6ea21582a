/*
 * Maps a whole group of input events to output events at once.
 */
package com.garletia.analytics.collector.pipeline;

import java.util.Collection;

public interface EventBatchMapper<I, O> {
    
    public Collection<Event<O>> process(Collection<Event<I>> inputEvents);
}
