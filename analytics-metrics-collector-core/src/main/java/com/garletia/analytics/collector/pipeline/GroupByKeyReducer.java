package com.garletia.analytics.collector.pipeline;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Base class for processing steps that focus on keeping the previous results of step computation to generate another
 * computation result.
 *
 */
public class GroupByKeyReducer<I, O> extends Step<I, O> implements EventCorrelator {

    @Nullable
    protected EventBatchMapper<I,O> processor;

    private int maxSize;

    /**
     * Create event correlator without using processor.
     * @param cacheMaxSize maximum number of entries in cache.
     */
    @SuppressWarnings("WeakerAccess")
    protected GroupByKeyReducer(int cacheMaxSize) {
        this.maxSize = cacheMaxSize;
        groupingCache  = new LinkedHashMap<>();
    }

    /**
     * Constraint maximum size of grouping cache.
     * @param maxSize maximum number of entries in the grouping cache.
     */
    public GroupByKeyReducer(int maxSize, @Nullable EventBatchMapper<I, O> processor) {
        this(maxSize);
        this.processor = processor;
    }

    private LinkedHashMap<Object, List<Event<I>>> groupingCache;

    /**
     * This function will buffer all events that have grouping key. If the step does not generate correlated node, no
     * event with grouping key will be send to output.
     */
    @Override
    protected void process(Event<I> event) {
        // Without a processor every event is dropped.
        if (processor == null) {
            return;
        }


        List<Event<I>> events = null;
        Object groupingKey = event.getGroupingKey();
        if (groupingKey != null) {
            events = groupingCache.get(groupingKey);
        }
        // Keyless events get a fresh list each time and are never cached.
        if (events == null) {
            events = new ArrayList<>();
        }
        events.add(event);
        Collection<Event<O>> newEvents = processor.process(events);
        // Null means the group is not complete yet, so its events stay buffered until the
        // processor returns results.
        if (newEvents == null) {
            if (groupingKey != null) {
                if (groupingCache.size() >= maxSize && !groupingCache.containsKey(groupingKey)) {
                    // A new key evicts the entry buffered first; a put on an existing key keeps
                    // its position, so a growing group still ages out by its first event.
                    Object firstEntry = groupingCache.keySet().iterator().next();
                    groupingCache.remove(firstEntry);
                }
                groupingCache.put(groupingKey, events);
            }
        } else {
            // Results are forwarded, and a keyed group is dropped once emitted.
            if (groupingKey != null) {
                groupingCache.remove(groupingKey);
            }
            for (Event<O> newEvent : newEvents) {
                nextProcess(newEvent);
            }
        }
    }

    /**
     * Return true if specified grouping key contains buffered event in this step.
     */
    @Override
    public boolean containsEventWithGroupingKey(Object key) {
        return groupingCache.containsKey(key);
    }
}
