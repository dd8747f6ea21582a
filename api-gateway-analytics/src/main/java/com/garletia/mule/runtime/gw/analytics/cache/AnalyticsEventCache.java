package com.garletia.mule.runtime.gw.analytics.cache;

import com.garletia.mule.runtime.gw.api.analytics.AnalyticsHttpEvent;

import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.Queue;

/**
 * A named queue of analytics events, stored by the queue it wraps. The pollers take its events
 * for the platform and the agent takes those of its own caches.
 */
public class AnalyticsEventCache extends AbstractQueue<AnalyticsHttpEvent> {

    private final Queue<AnalyticsHttpEvent> queue;
    private final String name;

    public AnalyticsEventCache(Queue<AnalyticsHttpEvent> queue, String name) {
        this.queue = queue;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * False when the event is refused, e.g. by a violations cache whose policy is full.
     */
    @Override
    public boolean offer(AnalyticsHttpEvent event) {
        return queue.offer(event);
    }

    @Override
    public AnalyticsHttpEvent poll() {
        return queue.poll();
    }

    @Override
    public AnalyticsHttpEvent peek() {
        return queue.peek();
    }

    @Override
    public int size() {
        return queue.size();
    }

    @Override
    public Iterator<AnalyticsHttpEvent> iterator() {
        return queue.iterator();
    }
}
