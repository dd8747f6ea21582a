/*
 * Turns one pipeline fact event into a MetricEvent. It looks up batcher settings by the fact
 * meta's name, sorts each dimension into commons, the custom metric name, custom dimensions or
 * plain event values, and then copies the long and double metrics that the fact meta declares.
 */
package com.garletia.analytics.collector.metrics;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.Fact;
import com.garletia.analytics.collector.pipeline.FactMeta;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class MetricEventUtils {

    private MetricEventUtils() {
    }

    public static MetricEvent convert(FactMeta factMeta, Event<Fact> event, ImmutableMap<String, BatcherSettings> batcherSettingsMap) {
        Fact fact = event.getValue();

        // With no settings entry for this metric, the event is non-nested and no dimension becomes
        // commons, because the configured set is empty.
        BatcherSettings batcherSettings = batcherSettingsMap.get(factMeta.getName());
        boolean nested = batcherSettings != null && batcherSettings.isNested();
        ImmutableSet<String> configuredCommons = batcherSettings != null ? batcherSettings.getCommonsSettings() : ImmutableSet.of();

        String customMetricName = null;
        Map<String, String> commons = new HashMap<>();
        Map<String, Object> eventValues = new HashMap<>();
        Map<String, String> customDimensions = new HashMap<>();
        for (Map.Entry<String, String> entry : fact.getDimensionMap().entrySet()) {
            String dimension = entry.getKey();
            String dimensionValue = entry.getValue();
            // The order of checks matters. A configured commons dimension wins even over the
            // metric name tag, and in default mode any dimension that is neither retaining nor
            // collapsible is dropped.
            if (configuredCommons.contains(dimension)) {
                commons.put(dimension, dimensionValue);
            } else if (Metrics.METRIC_NAME_TAG.equals(dimension)) {
                customMetricName = dimensionValue;
            } else if (nested) {
                customDimensions.put(dimension, dimensionValue);
            } else if (factMeta.getRetainingDimensions().contains(dimension) ||
                factMeta.getCollapsibleDimensions().contains(dimension)) {
                eventValues.put(dimension, dimensionValue);
            }
        }
        for (String metric : fact.getLongMetrics()) {
            // Metrics match on the part of the name before the first dot, but are stored under the
            // full name. For example, "response_time.count" is kept when "response_time" is
            // declared.
            if (factMeta.getLongMetrics().contains(StringUtils.substringBefore(metric, "."))) {
                // A declared metric whose value is null is written as zero rather than skipped.
                eventValues.put(metric, ObjectUtils.defaultIfNull(fact.getLongMetric(metric), 0L));
            }
        }
        for (String metric : fact.getDoubleMetrics()) {
            if (factMeta.getDoubleMetrics().contains(StringUtils.substringBefore(metric, "."))) {
                eventValues.put(metric, ObjectUtils.defaultIfNull(fact.getDoubleMetric(metric), 0d));
            }
        }
        // Only nested events carry the custom dimensions and metric name; in default mode the
        // captured metric name is discarded.
        if (nested) {
            return new MetricEvent(event.getTime(), factMeta.getName(), fact.isAggregated(), fact.isLimited(), commons, eventValues, customDimensions, customMetricName);
        }
        return new MetricEvent(event.getTime(), factMeta.getName(), fact.isAggregated(), fact.isLimited(), commons, eventValues);
    }
}
