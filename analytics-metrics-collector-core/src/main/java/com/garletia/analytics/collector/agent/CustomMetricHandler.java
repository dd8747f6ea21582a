package com.garletia.analytics.collector.agent;

import com.garletia.analytics.collector.metrics.PipelineRegistry;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventPipeline;
import com.garletia.analytics.collector.pipeline.Fact;
import com.garletia.analytics.collector.pipeline.FactMeta;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

import net.jcip.annotations.GuardedBy;

/**
 * Builds facts from map-shaped custom metric specifications and caches one FactMeta per
 * application and metric name, so every fact of one metric shares the same layout.
 */
@Singleton
public class CustomMetricHandler {
    public static final int CUSTOM_METRIC_NOTIFICATION_ID = 703591261;

    public static final String KEY_METRIC_NAME = "metric_name";
    public static final String KEY_DIMENSIONS = "dimensions";
    public static final String KEY_FACTS = "facts";
    public static final String KEY_DIM_VALUE = "value";
    public static final String KEY_DIM_COLLAPSIBLE = "collapsible";

    @Inject
    private PipelineRegistry pipelineRegistry;

    /**
     * Keyed by app id, then by metric name. Entries stay until unregister(appId) removes the whole
     * app.
     */
    @GuardedBy("factMetaCacheLock")
    private Map<String, Map<String, FactMeta>> factMetaCache = new HashMap<>();
    private final Object factMetaCacheLock = new Object();

    /**
     * Extract the name of the metric.
     *
     * @param metric metric specification
     * @return the name of the metric or null
     */
    @Nullable
    static String getMetricName(Map<?, ?> metric) {
        Object name = metric.get(KEY_METRIC_NAME);
        if (name instanceof String) {
            return (String) name;
        }
        return null;
    }

    /**
     * Add dimensions defined in the metric specification to a FactMeta builder
     *
     * @param builder metadata builder
     * @param metric  metric specification
     */
    static void addDimensions(FactMeta.Builder builder, Map<?, ?> metric) {
        Object dimensionsValue = metric.get(KEY_DIMENSIONS);
        if (dimensionsValue instanceof Map) {
            Map<?, ?> dimensions = (Map) dimensionsValue;
            for (Map.Entry<?, ?> e : dimensions.entrySet()) {
                if (e.getKey() instanceof String && e.getValue() instanceof Map) {
                    String dimensionName = (String) e.getKey();
                    Map<?, ?> dim = (Map) e.getValue();
                    Object collapsible = dim.get(KEY_DIM_COLLAPSIBLE);
                    // Only an explicit Boolean false makes a dimension retaining. A missing, true
                    // or non-Boolean "collapsible" value leaves it collapsible.
                    if (collapsible instanceof Boolean && !(Boolean) collapsible) {
                        builder.addRetainingDimension(dimensionName);
                    } else {
                        builder.addCollapsibleDimension(dimensionName);
                    }
                }
            }
        }
    }

    /**
     * Add custom facts defined in the metric specification to a FactMeta builder.
     *
     * @param builder metadata builder
     * @param metric  metric specification
     */
    static void addFacts(FactMeta.Builder builder, Map<?, ?> metric) {
        Object factsValue = metric.get(KEY_FACTS);
        if (factsValue instanceof Map) {
            Map<?, ?> facts = (Map) factsValue;
            for (Map.Entry<?, ?> e : facts.entrySet()) {
                // Facts whose sample value is not a Number are left out of the metadata, so their
                // values are never read later.
                if (e.getKey() instanceof String && e.getValue() instanceof Number) {
                    String factName = (String) e.getKey();
                    builder.addDoubleMetric(factName);
                }
            }
        }
    }

    /**
     * Get custom fact metadata descriptor from cache or create new metadata for the
     * application and metric.
     *
     * @param metric metric specification
     * @param appId  application id
     * @return fact metadata describing the metric
     */
    private FactMeta resolveFactMeta(Map<?, ?> metric, String appId) {
        synchronized (factMetaCacheLock) {
            Map<String, FactMeta> appMap = factMetaCache.get(appId);
            if (appMap == null) {
                appMap = new HashMap<>();
                factMetaCache.put(appId, appMap);
            }
            String metricName = getMetricName(metric);
            // The metric name may be null, and HashMap accepts null keys, so all unnamed metrics
            // of one app share one entry.
            FactMeta factMeta = appMap.get(metricName);
            // The first specification seen for an app and metric name fixes its dimensions and
            // facts. Later specifications with other keys reuse that metadata unchanged.
            if (factMeta == null) {
                FactMeta.Builder builder = new FactMeta.Builder("custom_metric");
                // metric_name is always declared as a collapsible dimension, ahead of the
                // user-defined ones.
                builder.addCollapsibleDimension(KEY_METRIC_NAME);
                addDimensions(builder, metric);
                addFacts(builder, metric);
                factMeta = builder.build();
                appMap.put(metricName, factMeta);
                factMetaCache.put(appId, appMap);
            }
            return factMeta;
        }
    }

    /**
     * Add dimensions from the metric to the fact.
     *
     * @param fact the metric fact
     * @param names fact and dimension names
     * @param values key-value pairs of values
     */
    static void setDimensions(Fact fact, Collection<String> names, Map<?, ?> values) {
        for (String name : names) {
            Object value = values.get(name);
            if (value instanceof Map) {
                Map<?, ?> map = (Map) value;
                Object dimensionValue = map.get(KEY_DIM_VALUE);
                // String.valueOf turns a missing "value" entry into the text "null" rather than
                // skipping the dimension.
                fact.setDimension(name, String.valueOf(dimensionValue));
            }
        }
    }

    /**
     * Add metrics from the metric specification to the fact.
     *
     * @param fact the metric fact
     * @param names fact metric names
     * @param values key-value pair of values
     * @return true if the values are valid
     */
    static boolean setFacts(Fact fact, Collection<String> names, Map<?, ?> values) {
        for (String name : names) {
            Object value = values.get(name);
            // Every name from the metadata must have a Number value, as the metadata takes. A
            // missing value or any other type makes the whole fact invalid.
            if (value instanceof Integer) {
                fact.setDoubleMetric(name, (Integer) value);
            } else if (value instanceof Long) {
                fact.setDoubleMetric(name, (Long) value);
            } else if (value instanceof Float) {
                fact.setDoubleMetric(name, (Float) value);
            } else if (value instanceof Double) {
                fact.setDoubleMetric(name, (Double) value);
            } else if (value instanceof Number) {
                fact.setDoubleMetric(name, ((Number) value).doubleValue());
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Create a new metric fact from the metric specification.
     *
     * @param metric metric specification
     * @param appId application id
     * @return fact containing the metric values
     */
    @Nullable
    Fact createMetricFact(Map<?, ?> metric, String appId) {
        FactMeta metricMeta = resolveFactMeta(metric, appId);
        Fact fact = new Fact();
        String metricName = getMetricName(metric);
        fact.setDimension(KEY_METRIC_NAME, metricName);
        fact.setDimension("app_id", appId);
        Object dimensionsValue = metric.get(KEY_DIMENSIONS);
        if (dimensionsValue instanceof Map) {
            Map<?, ?> dimValues = (Map) dimensionsValue;
            // Only dimensions known to the cached metadata are copied. Extra keys in this
            // specification are ignored.
            setDimensions(fact, metricMeta.getCollapsibleDimensions(), dimValues);
            setDimensions(fact, metricMeta.getRetainingDimensions(), dimValues);
        }
        Object factsValue = metric.get(KEY_FACTS);
        if (factsValue instanceof Map) {
            Map<?, ?> factValues = (Map) factsValue;
            // If either metric group has a bad or missing value, the fact is discarded and null is
            // returned.
            if (!setFacts(fact, metricMeta.getLongMetrics(), factValues) ||
                    !setFacts(fact, metricMeta.getDoubleMetrics(), factValues)) {
                return null;
            }
        }
        return fact;
    }

    /**
     * Log a metric obtained from a notification.
     * If the notification contains invalid or incomplete metric specification,
     * the metric will not be generated.
     *
     * @param untypedMetric metric specification
     * @return true if the metric was generated successfully
     */
    public boolean logMetric(Object untypedMetric, String appId) {
        // Non-map input, a missing name, no pipeline or an invalid fact all return false without
        // submitting anything.
        if (untypedMetric instanceof Map) {
            Map<?, ?> metric = (Map) untypedMetric;
            String metricName = getMetricName(metric);
            FactMeta metricMeta = resolveFactMeta(metric, appId);
            if (metricName != null && metricMeta != null) {
                EventPipeline<Fact> pipeline = pipelineRegistry.getCustomMetricPipeline(appId, metricName, metricMeta);
                if (pipeline != null) {
                    Fact fact = createMetricFact(metric, appId);
                    if (fact != null) {
                        pipeline.submit(new Event<>(fact));
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Drops all cached metadata for the app. The next metric for it rebuilds its metadata from
     * that metric's specification.
     */
    public void unregister(String appId) {
        synchronized (factMetaCacheLock) {
            factMetaCache.remove(appId);
        }
    }
}
