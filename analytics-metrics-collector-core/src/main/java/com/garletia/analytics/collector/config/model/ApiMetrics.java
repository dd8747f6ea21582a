/*
 * Carries one group of API metric settings as nullable fields, and RuntimeConfig holds it in its
 * apiMetrics field. Each getter returns its field as stored and each setter replaces it, so
 * values, including object references, come back unchanged, and no field depends on another.
 */
package com.garletia.analytics.collector.config.model;

import javax.annotation.Nullable;

/**
 * Plain holder for API metric settings, with no defaults or validation. Every field may be null,
 * including the Boolean and Integer wrappers. Unboxing one without a null check throws
 * NullPointerException.
 */
public class ApiMetrics {

    /**
     * apiMetricLog and rawApiMetricLog are separate slots. Setting one leaves the other untouched,
     * and both may be null at the same time.
     */
    @Nullable
    private MetricLog apiMetricLog;

    @Nullable
    private MetricLog rawApiMetricLog;

    @Nullable
    private String apiMetricsLevel;

    /**
     * Null is distinct from false here, so the caller decides what an absent value means.
     */
    @Nullable
    private Boolean rawApiMetricEnabled;

    /**
     * The sampling sizes have no bounds check. Zero, negative or very large values are stored as
     * given, so any range rule belongs to the code that reads them.
     */
    @Nullable
    private Integer clientIpSamplingSize;

    @Nullable
    private Integer pathSamplingSize;

    /**
     * Country has a sampling size but no enabled flag of its own in this class, unlike client IP,
     * path and geohash.
     */
    @Nullable
    private Integer countrySamplingSize;

    /**
     * Each enabled flag is independent of the matching sampling size. A flag may be false while
     * its size is set, or true while its size is null.
     */
    @Nullable
    private Boolean clientIpMetricEnabled;

    @Nullable
    private Boolean pathMetricEnabled;

    @Nullable
    private Boolean geohashMetricEnabled;

    @Nullable
    private Integer geohashSamplingSize;

    /**
     * The download URL and checksum are plain strings set separately. Nothing here checks their
     * format or keeps the two in step, so updating one leaves the other as it was.
     */
    @Nullable
    private String geoDbDownloadUrl;

    @Nullable
    private String geoDbChecksum;

    @Nullable
    public MetricLog getApiMetricLog() {
        return apiMetricLog;
    }

    /**
     * The setter keeps the caller's reference, not a copy, so later changes to that MetricLog
     * object show through getApiMetricLog.
     */
    public void setApiMetricLog(@Nullable MetricLog apiMetricLog) {
        this.apiMetricLog = apiMetricLog;
    }

    @Nullable
    public MetricLog getRawApiMetricLog() {
        return rawApiMetricLog;
    }

    public void setRawApiMetricLog(@Nullable MetricLog rawApiMetricLog) {
        this.rawApiMetricLog = rawApiMetricLog;
    }

    @Nullable
    public String getApiMetricsLevel() {
        return apiMetricsLevel;
    }

    public void setApiMetricsLevel(@Nullable String apiMetricsLevel) {
        this.apiMetricsLevel = apiMetricsLevel;
    }

    /**
     * Boolean.TRUE.equals(getRawApiMetricEnabled()) gives false for both null and false, which is
     * one way to read an absent value as disabled without unboxing.
     */
    @Nullable
    public Boolean getRawApiMetricEnabled() {
        return rawApiMetricEnabled;
    }

    public void setRawApiMetricEnabled(@Nullable Boolean rawApiMetricEnabled) {
        this.rawApiMetricEnabled = rawApiMetricEnabled;
    }

    @Nullable
    public Integer getClientIpSamplingSize() {
        return clientIpSamplingSize;
    }

    public void setClientIpSamplingSize(@Nullable Integer clientIpSamplingSize) {
        this.clientIpSamplingSize = clientIpSamplingSize;
    }

    @Nullable
    public Integer getPathSamplingSize() {
        return pathSamplingSize;
    }

    public void setPathSamplingSize(@Nullable Integer pathSamplingSize) {
        this.pathSamplingSize = pathSamplingSize;
    }

    @Nullable
    public Integer getCountrySamplingSize() {
        return countrySamplingSize;
    }

    public void setCountrySamplingSize(@Nullable Integer countrySamplingSize) {
        this.countrySamplingSize = countrySamplingSize;
    }

    @Nullable
    public Boolean getClientIpMetricEnabled() {
        return clientIpMetricEnabled;
    }

    public void setClientIpMetricEnabled(@Nullable Boolean clientIpMetricEnabled) {
        this.clientIpMetricEnabled = clientIpMetricEnabled;
    }

    @Nullable
    public Boolean getPathMetricEnabled() {
        return pathMetricEnabled;
    }

    public void setPathMetricEnabled(@Nullable Boolean pathMetricEnabled) {
        this.pathMetricEnabled = pathMetricEnabled;
    }

    @Nullable
    public Boolean getGeohashMetricEnabled() {
        return geohashMetricEnabled;
    }

    public void setGeohashMetricEnabled(@Nullable Boolean geohashMetricEnabled) {
        this.geohashMetricEnabled = geohashMetricEnabled;
    }

    @Nullable
    public Integer getGeohashSamplingSize() {
        return geohashSamplingSize;
    }

    public void setGeohashSamplingSize(@Nullable Integer geohashSamplingSize) {
        this.geohashSamplingSize = geohashSamplingSize;
    }

    @Nullable
    public String getGeoDbDownloadUrl() {
        return geoDbDownloadUrl;
    }

    public void setGeoDbDownloadUrl(@Nullable String geoDbDownloadUrl) {
        this.geoDbDownloadUrl = geoDbDownloadUrl;
    }

    @Nullable
    public String getGeoDbChecksum() {
        return geoDbChecksum;
    }

    public void setGeoDbChecksum(@Nullable String geoDbChecksum) {
        this.geoDbChecksum = geoDbChecksum;
    }
}
