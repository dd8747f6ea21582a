/*
 * Gathers a runtime's configuration as nullable fields: an identity, harvester and event settings,
 * size and aggregation limits, several metric logs, nested ApiMetrics and AbpMetrics groups, and a
 * signature string. Each getter returns the stored field and each setter replaces it, with no
 * defaults, copies or cross-field checks. A partly filled object is therefore acceptable here, and
 * readers decide what a missing section means.
 */
package com.garletia.analytics.collector.config.model;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Runtime configuration holder. Every field may be null, and no defaults or validation are applied
 * here.
 */
public class RuntimeConfig {

    @Nullable
    private RuntimeId id;
    @Nullable
    private HarvesterConfig harvester;
    /**
     * Both lists are kept exactly as passed in, and the getters return that same list. Adding to
     * it or clearing it changes this config, and a null list stays distinct from an empty one.
     */
    @Nullable
    private List<EventConfig> eventConfigs;
    @Nullable
    private List<EventAggregation> eventAggregations;
    /**
     * These Integer wrappers are null when not set and must be checked before unboxing into int.
     */
    @Nullable
    private Integer prebufferMaxSize;
    @Nullable
    private Integer combinerMaxSize;
    /**
     * No unit is stored with the interval, and no check ties aggregationTopN to any list size.
     * Both are kept exactly as set, including zero and negative values.
     */
    @Nullable
    private Integer aggregationTimeInterval;
    @Nullable
    private Integer aggregationTopN;
    @Nullable
    private String otherValue;
    /**
     * metricLog, metricV2Log and customMetricLog are separate slots. Setting one never fills or
     * clears the others, so a config may carry any mix of them.
     */
    @Nullable
    private MetricLog metricLog;
    @Nullable
    private ApiMetrics apiMetrics;

    @Nullable
    private MetricLog metricV2Log;

    @Nullable
    private MetricLog customMetricLog;

    /**
     * Any string is accepted. Nothing here rejects values outside the two that the getter's note
     * lists, or differences in letter case.
     */
    @Nullable
    private String customMetricsFormat;

    @Nullable
    private AbpMetrics abpMetrics;

    /**
     * The accessors keep the underscore as get_signature and set_signature. Renaming either one
     * changes the property name derived from them.
     */
    @Nullable
    private String _signature;

    @Nullable
    public String get_signature() {
        return _signature;
    }

    public void set_signature(@Nullable String _signature) {
        this._signature = _signature;
    }

    @Nullable
    public RuntimeId getId() {
        return id;
    }

    public void setId(@Nullable RuntimeId id) {
        this.id = id;
    }

    @Nullable
    public HarvesterConfig getHarvester() {
        return harvester;
    }

    public void setHarvester(@Nullable HarvesterConfig harvester) {
        this.harvester = harvester;
    }

    @Nullable
    public List<EventConfig> getEventConfigs() {
        return eventConfigs;
    }

    /**
     * A list that the caller goes on changing after this call changes here too. A caller that
     * wants a fixed snapshot must copy the list before passing it in.
     */
    public void setEventConfigs(@Nullable List<EventConfig> eventConfigs) {
        this.eventConfigs = eventConfigs;
    }

    @Nullable
    public List<EventAggregation> getEventAggregations() {
        return eventAggregations;
    }

    public void setEventAggregations(@Nullable List<EventAggregation> eventAggregations) {
        this.eventAggregations = eventAggregations;
    }

    @Nullable
    public Integer getPrebufferMaxSize() {
        return prebufferMaxSize;
    }

    /**
     * The parameter is named prebufferSize, but it sets prebufferMaxSize, the field that
     * getPrebufferMaxSize returns.
     */
    public void setPrebufferMaxSize(@Nullable Integer prebufferSize) {
        this.prebufferMaxSize = prebufferSize;
    }

    @Nullable
    public Integer getCombinerMaxSize() {
        return combinerMaxSize;
    }

    public void setCombinerMaxSize(@Nullable Integer combinerMaxSize) {
        this.combinerMaxSize = combinerMaxSize;
    }

    @Nullable
    public Integer getAggregationTimeInterval() {
        return aggregationTimeInterval;
    }

    public void setAggregationTimeInterval(@Nullable Integer aggregationTimeInterval) {
        this.aggregationTimeInterval = aggregationTimeInterval;
    }

    @Nullable
    public Integer getAggregationTopN() {
        return aggregationTopN;
    }

    public void setAggregationTopN(@Nullable Integer aggregationTopN) {
        this.aggregationTopN = aggregationTopN;
    }

    @Nullable
    public String getOtherValue() {
        return otherValue;
    }

    public void setOtherValue(@Nullable String otherValue) {
        this.otherValue = otherValue;
    }

    @Nullable
    public MetricLog getMetricLog() {
        return metricLog;
    }

    public void setMetricLog(@Nullable MetricLog metricLog) {
        this.metricLog = metricLog;
    }

    @Nullable
    public ApiMetrics getApiMetrics() {
        return apiMetrics;
    }

    /**
     * Replacing apiMetrics swaps the whole nested group. Single settings inside it change through
     * the ApiMetrics setters instead.
     */
    public void setApiMetrics(@Nullable ApiMetrics apiMetrics) {
        this.apiMetrics = apiMetrics;
    }

    @Nullable
    public MetricLog getMetricV2Log() {
        return metricV2Log;
    }

    public void setMetricV2Log(@Nullable MetricLog metricV2Log) {
        this.metricV2Log = metricV2Log;
    }

    @Nullable
    public MetricLog getCustomMetricLog() {
        return customMetricLog;
    }

    public void setCustomMetricLog(@Nullable MetricLog customMetricLog) {
        this.customMetricLog = customMetricLog;
    }

    /**
     * "line" or "json".
     */
    @Nullable
    public String getCustomMetricsFormat() {
        return customMetricsFormat;
    }

    public void setCustomMetricsFormat(@Nullable String customMetricsFormat) {
        this.customMetricsFormat = customMetricsFormat;
    }

    @Nullable
    public AbpMetrics getAbpMetrics() {
        return abpMetrics;
    }

    /**
     * Like the other nested groups, abpMetrics may be null, so readers check it before calling
     * into it.
     */
    public void setAbpMetrics(@Nullable AbpMetrics abpMetrics) {
        this.abpMetrics = abpMetrics;
    }
}
