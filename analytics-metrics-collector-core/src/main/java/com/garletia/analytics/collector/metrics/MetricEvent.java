/*
 * Immutable value object whose constructors copy every map into a Guava ImmutableMap and whose
 * getters hand those copies back, so an event cannot change after it is built. The six-argument
 * constructor delegates to the eight-argument one with no custom dimensions and no custom metric
 * name.
 */
package com.garletia.analytics.collector.metrics;

import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * One metric event as it is written into a JSON batch: its commons, which pick the batch, and its
 * facts. Nested (custom metric) events also carry their own dimensions and metric name.
 */
public final class MetricEvent {

    private final long time;
    private final String type;
    private final boolean aggregated;
    private final boolean limited;
    private final ImmutableMap<String, String> commons;
    /**
     * Declared as Map but always holds an ImmutableMap copy; the copy is shallow, so the value
     * objects are shared with the caller.
     */
    private final Map<String, Object> facts;
    private final ImmutableMap<String, String> customDimensions;
    @Nullable
    private final String customMetricName;

    public MetricEvent(long time, String type, boolean aggregated, boolean limited,
                       Map<String, String> commons, Map<String, Object> facts) {
        this(time, type, aggregated, limited, commons, facts, Collections.<String, String>emptyMap(), null);
    }

    public MetricEvent(long time, String type, boolean aggregated, boolean limited,
                       Map<String, String> commons, Map<String, Object> facts,
                       Map<String, String> customDimensions, @Nullable String customMetricName) {
        this.time = time;
        this.type = type;
        this.aggregated = aggregated;
        this.limited = limited;
        // ImmutableMap.copyOf throws on a null map or on any null key or value, so every map
        // passed in must be free of nulls.
        this.commons = ImmutableMap.copyOf(commons);
        this.facts = ImmutableMap.copyOf(facts);
        this.customDimensions = ImmutableMap.copyOf(customDimensions);
        // Only this field may be null; the shorter constructor always leaves it null.
        this.customMetricName = customMetricName;
    }

    public long getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public boolean isAggregated() {
        return aggregated;
    }

    public boolean isLimited() {
        return limited;
    }

    public ImmutableMap<String, String> getCommons() {
        return commons;
    }

    public Map<String, Object> getFacts() {
        return facts;
    }

    public ImmutableMap<String, String> getCustomDimensions() {
        return customDimensions;
    }

    @Nullable
    public String getCustomMetricName() {
        return customMetricName;
    }
}
