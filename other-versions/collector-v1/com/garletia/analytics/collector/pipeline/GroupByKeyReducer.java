package com.garletia.analytics.collector.pipeline;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * This pipeline step groups event by a grouping key, and applies a transformation when grouping is complete.
 *
 * There is a cache for staging multiple events before generating output events. When it is full, the
 * earliest inserted key is evicted. The maximum size of this cache is maxSize (specified in c'tor)
 * 
 */

public class GroupByKeyReducer<I,O> extends Step<I,O> {

    protected EventBatchMapper<I,O> processor = null;
    
    private int maxSize;
    /**
     * Insertion ordered: re-putting an existing key keeps its position, so eviction follows when a
     * key was first cached.
     */
    private LinkedHashMap<Object,List<Event<I>>> groupingCache; 
    
    // for sub-classes which set the processor themselves

    protected GroupByKeyReducer(int maxSize) {
        this.maxSize = maxSize;
        this.groupingCache = new LinkedHashMap<>();
    }
    
    public GroupByKeyReducer(int maxSize, EventBatchMapper<I,O> processor) {
      
        this(maxSize);
        this.processor = processor;
    }

    @Override
    protected void process(Event<I> event) {
        if (event == null) {
            return;
        }
        List<Event<I>> events = null;
        Object groupingKey = event.getGroupingKey();
        if (groupingKey != null) {
            events = groupingCache.get(groupingKey);
        }
        // An event without a key gets a fresh one-element list and is never cached, so the
        // processor sees it alone.
        if (events == null || groupingKey == null) {
            events = new ArrayList<Event<I>>();
        }
        // For a cached key this appends to the cached list in place, before the processor runs.
        events.add(event);
        Collection<Event<O>> newEvents = processor.process(events);
        if (newEvents == null) {
            if (event.getGroupingKey() != null) { // cache
                // A full cache drops its oldest key only for a new key, as a cached one does not grow it.
                if (groupingCache.size() >= maxSize && !groupingCache.containsKey(groupingKey)) {
                    Object firstEntry = groupingCache.keySet().iterator().next();
                    groupingCache.remove(firstEntry);
                }
                groupingCache.put(event.getGroupingKey(), events);
            }
        } else {
            // A completed group leaves the cache, so its next event starts a new group.
            if (groupingKey != null) {
                groupingCache.remove(groupingKey);
            }
            for (Event<O> newEvent : newEvents) {
                next.process(newEvent);
            }
        }
    }
}
