/*
 * Turns custom metrics, sent as untyped nested maps, into facts and submits them to one event
 * pipeline per application and metric name. logMetric reads the metric name and derives or reuses
 * a FactMeta describing the metric's dimensions and numeric facts. It then fetches or creates the
 * pipeline for that application and name, fills a Fact from the same map and submits it. The meta
 * and the pipeline are each cached per application id and metric name, in two maps guarded by the
 * instance lock; unregister drops both and stops the application's pipelines. The meta is built
 * from the first metric seen under a name, so later metrics with that name are read against that
 * first shape.
 */
package com.garletia.analytics.collector.agent;

import com.garletia.analytics.collector.config.PipelineRegistry;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventPipeline;
import com.garletia.analytics.collector.pipeline.Fact;
import com.garletia.analytics.collector.pipeline.FactMeta;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Handles custom metrics
 */
@Singleton
public class CustomMetricHandler {
    // Notification action id that marks a custom metric
    public static final int CUSTOM_METRIC_NOTIFICATION_ID = 703591261;

    /**
     * Keys of the expected map, e.g. {metric_name: "orders", dimensions: {region: {value: "eu",
     * collapsible: false}}, facts: {count: 3}}.
     */
    public static final String KEY_METRIC_NAME = "metric_name";
    public static final String KEY_DIMENSIONS = "dimensions";
    public static final String KEY_FACTS = "facts";
    public static final String KEY_DIM_VALUE = "value";
    public static final String KEY_DIM_COLLAPSIBLE = "collapsible";

    /**
     * Creates the pipeline for each new application and metric-name pair in getPipeline.
     */
    @Inject
    private PipelineRegistry pipelineRegistry;

    // application id -> (metric name -> fact meta)
    private Map<String, Map<String, FactMeta>> factMetaCache = new HashMap<>();
    // application id -> (metric name -> pipeline)
    private Map<String, Map<String, EventPipeline<Fact>>> pipelineCache = new HashMap<>();

    /**
     * Returns null when the name is missing or not a String, which makes logMetric return false.
     */
    private String getMetricName(Map<?, ?> metric) {
        Object nameValue = metric.get(KEY_METRIC_NAME);
        if (nameValue instanceof String) {
            return (String)nameValue;
        }
        return null;
    }

    /**
     * Registers each dimension whose entry is itself a map. A dimension is retaining only when its
     * collapsible flag is the Boolean false; a missing, true or non-Boolean flag makes it
     * collapsible. Entries with a non-String name or a non-map body are ignored.
     */
    private void addDimensions(FactMeta.Builder builder, Map<?, ?> metric) {
        Object dimensionsValue = metric.get(KEY_DIMENSIONS);
        if (dimensionsValue instanceof Map) {
            Map<?, ?> dimensions = (Map<?, ?>)dimensionsValue;
            for (Map.Entry<?, ?> e: dimensions.entrySet()) {
                if (e.getKey() instanceof String && e.getValue() instanceof Map) {
                    String dimensionName = (String)e.getKey();

                    Map<?, ?> dim = (Map<?, ?>)e.getValue();
                    Object collapsibleValue = dim.get(KEY_DIM_COLLAPSIBLE);
                    if (collapsibleValue instanceof Boolean && !(Boolean)collapsibleValue) {
                        builder.addRetainingDimension(dimensionName);
                    } else {
                        builder.addCollapsibleDimension(dimensionName);
                    }
                }
            }
        }
    }

    /**
     * Registers every fact whose value is a Number as a double metric, whatever its numeric type.
     * Entries with any other value are left out of the meta.
     */
    private void addFacts(FactMeta.Builder builder, Map<?, ?> metric) {
        Object factsValue = metric.get(KEY_FACTS);
        if (factsValue instanceof Map) {
            Map<?, ?> facts = (Map<?, ?>)factsValue;
            for (Map.Entry<?, ?> e: facts.entrySet()) {
                if (e.getKey() instanceof String && e.getValue() instanceof Number) {
                    String factName = (String)e.getKey();
                    // Simplest case - treat all numbers as DOUBLE_METRIC
                    builder.addDoubleMetric(factName);
                }
            }
        }
    }

    /**
     * Looks up the cached meta for the application and name, and builds it only on a miss. The
     * instance lock stops two threads from building different metas for the same key. The
     * metric_name dimension is registered before the map's own dimensions.
     */
    private synchronized FactMeta resolveFactMeta(Map<?, ?> metric, String appId) {
        Map<String, FactMeta> appMap = factMetaCache.get(appId);
        if (appMap == null) {
            appMap = new HashMap<>();
            factMetaCache.put(appId, appMap);
        }

        String metricName = getMetricName(metric);
        FactMeta factMeta = appMap.get(metricName);
        if (factMeta == null) {
            FactMeta.Builder builder = new FactMeta.Builder("custom_metric");
            builder.addCollapsibleDimension(KEY_METRIC_NAME);
            addDimensions(builder, metric);
            addFacts(builder, metric);
            factMeta = builder.build();
            appMap.put(metricName, factMeta);
            factMetaCache.put(appId, appMap);
        }

        return factMeta;
    }

    /**
     * Copies, as a string, the value entry of each meta dimension that this metric holds as a map.
     * A dimension the metric lacks is left unset, and a missing value entry becomes the text null.
     */
    private boolean addDimensions(Fact fact, Collection<String> names, Map<?, ?> values) {
        for (String name: names) {
            Object mapValue = values.get(name);
            if (mapValue instanceof Map) {
                Map<?, ?> map = (Map<?, ?>)mapValue;
                Object value = map.get(KEY_DIM_VALUE);
                // FIXME numbers that look same will go to different collapsible buckets when stringified
                //   "1.0" is different than "1"
                fact.setDimension(name, String.valueOf(value));
            }
        }
        return true;
    }

    /**
     * Only Number values are accepted, as in the meta. Any other value, or a fact named
     * in the cached meta but absent from this metric, returns false, and the whole metric is
     * rejected.
     */
    private boolean addFacts(Fact fact, Collection<String> names, Map<?, ?> values) {
        for (String name: names) {
            Object value = values.get(name);
            // Each branch unboxes its own type; any other Number subclass, such as BigDecimal,
            // falls back to doubleValue().
            if (value instanceof Integer) {
                fact.setDoubleMetric(name, ((Integer)value).intValue());
            } else if (value instanceof Long) {
                fact.setDoubleMetric(name, ((Long)value).longValue());
            } else if (value instanceof Float) {
                fact.setDoubleMetric(name, ((Float)value).floatValue());
            } else if (value instanceof Double) {
                fact.setDoubleMetric(name, ((Double)value).doubleValue());
            } else if (value instanceof Number) {
                fact.setDoubleMetric(name, ((Number)value).doubleValue());
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Fills the fact in the order the meta lists dimensions and facts, not the map's order, after
     * setting metric_name and app_id. If the metric has no dimensions or facts map, that step is
     * skipped and the fact is still returned. It returns null only when a fact named in the meta
     * is missing or not a Number.
     */
    private Fact createMetricFact(Map<?, ?> metric, String appId) {
        FactMeta metricMeta = resolveFactMeta(metric, appId);
        Fact fact = new Fact("custom_metric");
        String metricName = getMetricName(metric);
        fact.setDimension(KEY_METRIC_NAME, metricName);
        fact.setDimension("app_id", appId);

        Object dimensionsValue = metric.get(KEY_DIMENSIONS);
        if (dimensionsValue instanceof Map) {
            Map<?, ?> dimValues = (Map<?, ?>)dimensionsValue;
            if (!addDimensions(fact, metricMeta.getCollapsibleDimensions(), dimValues) ||
                    !addDimensions(fact, metricMeta.getRetainingDimensions(), dimValues)) {
                return null;
            }
        }

        Object factsValue = metric.get(KEY_FACTS);
        if (factsValue instanceof Map) {
            Map<?, ?> factValues = (Map<?, ?>)factsValue;
            if (!addFacts(fact, metricMeta.getLongMetrics(), factValues) ||
                    !addFacts(fact, metricMeta.getDoubleMetrics(), factValues)) {
                return null;
            }
        }

        return fact;
    }

    /**
     * Creates the pipeline through the registry on the first metric for an application and name,
     * and returns the cached one after that. The lock keeps concurrent first calls from creating
     * two pipelines.
     */
    private synchronized EventPipeline<Fact> getPipeline(String appId, String metricName, FactMeta metricMeta) {
        Map<String, EventPipeline<Fact>> appMap = pipelineCache.get(appId);
        if (appMap == null) {
            appMap = new HashMap<>();
            pipelineCache.put(appId, appMap);
        }

        EventPipeline<Fact> pipeline = null;
        pipeline = appMap.get(metricName);
        if (pipeline == null) {
            pipeline = pipelineRegistry.createCustomMetricPipeline(appId, metricName, metricMeta);
            appMap.put(metricName, pipeline);
        }
        return pipeline;
    }

    /**
     * Returns true only when a fact was submitted. A non-map input, a missing name, a null
     * pipeline or a rejected fact all give false, and nothing is submitted. Example: if the first
     * "orders" metric had facts {count: 3}, a later one with {count: "3"} is rejected because the
     * meta expects count to be a Number.
     */
    public boolean logMetric(Object untypedMetric, String appId) {
        if (untypedMetric instanceof Map) {
            Map<?, ?> metric = (Map<?, ?>)untypedMetric;

            // metric type is map
            String metricName = getMetricName(metric);
            FactMeta metricMeta = resolveFactMeta(metric, appId);

            // sanity check
            if (metricName != null && metricMeta != null) {
                EventPipeline<Fact> pipeline = getPipeline(appId, metricName, metricMeta);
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
     * Clears the application's cached metas and stops each of its pipelines, so the next metric
     * from that application builds fresh ones.
     */
    public synchronized void unregister(String appId) {
        // remove all pipelines and caches that belong to the application
        factMetaCache.remove(appId);
        Map<String, EventPipeline<Fact>> customMetricPipelines = pipelineCache.remove(appId);
        if (customMetricPipelines != null) {
            for (EventPipeline<Fact> p: customMetricPipelines.values()) {
                p.stop();
            }
        }
    }
}
