/*
 * Names the system property keys, and the string defaults beside them, for event caching, push
 * frequency, batching, policy violation limits, client IP capture and the analytics switch.
 */
package com.garletia.analytics;

/**
 * System property keys, each paired with its default given as a string. The violation threshold
 * applies per policy between successful violation pushes.
 */
public interface AnalyticsProperties {

    String PUSH_FREQ = "anypoint.platform.analytics_push_freq";
    String CACHE_CAPACITY = "anypoint.platform.analytics_cache_capacity";
    String CACHE_CAPACITY_DEFAULT = "50000";
    /**
     * CACHE_FILE and POLICY_VIOLATIONS_FILE_PREFIX have no paired default constant, unlike the
     * other keys.
     */
    String CACHE_FILE = "anypoint.platform.analytics_cache_file";
    String POLICY_VIOLATIONS_FILE_PREFIX = "anypoint.platform.analytics_policy_violations_file";

    String POLICY_VIOLATIONS_CACHE_CAPACITY = "anypoint.platform.analytics_policy_violations_cache_capacity";
    String POLICY_VIOLATIONS_PUSH_FREQ = "anypoint.platform.analytics_policy_violations_push_freq";
    String POLICY_VIOLATIONS_THRESHOLD = "anypoint.platform.analytics_policy_violations_threshold";
    /**
     * Defaults here are not placed next to their keys, so pair each default with its key by name,
     * not by position.
     */
    String POLICY_VIOLATIONS_THRESHOLD_DEFAULT = "10000";
    String POLICY_VIOLATIONS_CACHE_CAPACITY_DEFAULT = "100000";
    String PUSH_FREQ_DEFAULT = "5";
    String POLICY_VIOLATIONS_PUSH_FREQ_DEFAULT = "5";
    String ANALYTICS_BATCH_SIZE =  "anypoint.platform.analytics_batch_size";
    String ANALYTICS_BATCH_SIZE_DEFAULT = "50000";
    String ANALYTICS_INCLUDE_CLIENT_IP = "anypoint.platform.analytics_include_client_ip";
    String ANALYTICS_INCLUDE_CLIENT_IP_DEFAULT_VALUE = "true";
    /**
     * ANALYTICS_ENABLED and ANALYTICS_INCLUDE_CLIENT_IP both take the text "true" as their
     * default.
     */
    String ANALYTICS_ENABLED = "anypoint.platform.analytics_enabled";
    String ANALYTICS_ENABLED_DEFAULT = "true";
}
