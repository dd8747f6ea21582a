/*
 * Carries one value with a millisecond timestamp and an optional grouping key; constructors
 * without a time take System.currentTimeMillis(), and those without a key leave it null, which
 * GroupByKeyReducer treats as ungrouped.
 */
package com.garletia.analytics.collector.pipeline;

public final class Event<T> {

    private T value;
    
    private long time;
    
    private Object groupingKey;
    
    public Event(T val) {
        this.value = val;
        time = System.currentTimeMillis();
    }
    /**
     * Lets callers supply an explicit timestamp, for example one shared by all events built in a
     * single batch.
     */
    public Event(long time, T val) {
        this.value = val;
        this.time = time;
    }
    public Event(T val, Object groupingKey) {
        this.value = val;
        time = System.currentTimeMillis();
        this.groupingKey = groupingKey;
    }
    public Event(long time, T val, Object groupingKey) {
        this.value = val;
        this.time = time;
        this.groupingKey = groupingKey;
    }

    public T getValue() {
        return value;
    }

    public long getTime() {
        return time;
    }

    public Object getGroupingKey() {
        return groupingKey;
    }
    
    public String toString() {
        return "Event[" 
            + "time=" + time 
            + ", groupingKey=" + groupingKey 
            + ", value=" + value 
            + "]";
    }
}
