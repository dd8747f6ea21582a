package com.garletia.analytics.collector.pipeline;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A reducer in the event pipeline. It groups events by their grouping keys and provides the list
 * of grouped events to its processor when a new event arrives. Once the processor produces events,
 * the group is dropped and the produced events are passed on. This reducer keeps a limited number
 * of grouping keys in order to prevent running out of memory.
 */
public class GroupByKeyReducer<I, O> extends Step<I, O> {

  /**
   * With no processor every event is dropped.
   */
  @Nullable
  protected EventBatchMapper<I, O> processor;

  private int maxSize;

  /**
   * Insertion order decides eviction: the key added earliest is removed first.
   */
  private LinkedHashMap<Object, List<Event<I>>> groupingCache;

  protected GroupByKeyReducer(int cacheMaxSize) {
    this.maxSize = cacheMaxSize;
    this.groupingCache = new LinkedHashMap<>();
  }

  public GroupByKeyReducer(int maxSize, @Nullable EventBatchMapper<I, O> processor) {
    this(maxSize);
    this.processor = processor;
  }

  @Override
  protected void process(Event<I> event) {
    if (processor == null) {
      return;
    }

    List<Event<I>> events = null;

    // Events without a grouping key are never cached. Each one is offered to the processor on its
    // own.
    Object groupingKey = event.getGroupingKey();
    if (groupingKey != null) {
      events = groupingCache.get(groupingKey);
    }

    if (events == null) {
      events = new ArrayList<>();
    }

    events.add(event);

    Collection<Event<O>> newEvents = processor.process(events);

    if (newEvents == null) {
      if (event.getGroupingKey() != null) {
        // keep fixed size of events to prevent out of memory
        if (groupingCache.size() >= maxSize && !groupingCache.containsKey(groupingKey)) {
          Object firstEntry = groupingCache.keySet().iterator().next();
          groupingCache.remove(firstEntry);
        }

        groupingCache.put(event.getGroupingKey(), events);
      }
    } else {
      if (groupingKey != null) {
        // The group is removed once it produces output, so the next event with this key starts a
        // new group.
        groupingCache.remove(groupingKey);
      }

      for (Event<O> newEvent : newEvents) {
        nextProcess(newEvent);
      }
    }
  }
}
