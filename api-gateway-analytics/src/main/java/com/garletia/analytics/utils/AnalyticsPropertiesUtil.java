/*
 * Each getter reads its system property anew on every call, so a property changed at runtime is
 * seen by the next call. Boolean settings go through Boolean.parseBoolean and never throw, while
 * the integer settings all go through intProperty.
 */
package com.garletia.analytics.utils;

import com.garletia.analytics.AnalyticsProperties;

/**
 * Reads the analytics settings from system properties, with the defaults AnalyticsProperties
 * gives. The numeric getters throw NumberFormatException for a value that is not a number.
 */
public class AnalyticsPropertiesUtil
{
    /**
     * Only "true", in any case, gives true; any other value, including a misspelt one, gives false
     * without an error.
     */
    public static boolean isAnalyticsEnabled()
    {
        return Boolean.parseBoolean(System.getProperty(AnalyticsProperties.ANALYTICS_ENABLED, AnalyticsProperties.ANALYTICS_ENABLED_DEFAULT));
    }

    public static int getCacheCapacity()
    {
        return intProperty(AnalyticsProperties.CACHE_CAPACITY, AnalyticsProperties.CACHE_CAPACITY_DEFAULT);
    }

    public static int getPolicyViolationsCacheCapacity()
    {
        return intProperty(AnalyticsProperties.POLICY_VIOLATIONS_CACHE_CAPACITY, AnalyticsProperties.POLICY_VIOLATIONS_CACHE_CAPACITY_DEFAULT);
    }

    public static int getPolicyViolationThreshold()
    {
        return intProperty(AnalyticsProperties.POLICY_VIOLATIONS_THRESHOLD, AnalyticsProperties.POLICY_VIOLATIONS_THRESHOLD_DEFAULT);
    }

    public static int getPushFrequency()
    {
        return intProperty(AnalyticsProperties.PUSH_FREQ, AnalyticsProperties.PUSH_FREQ_DEFAULT);
    }

    public static int getPolicyViolationsPushFrequency()
    {
        return intProperty(AnalyticsProperties.POLICY_VIOLATIONS_PUSH_FREQ, AnalyticsProperties.POLICY_VIOLATIONS_PUSH_FREQ_DEFAULT);
    }

    public static int getAnalyticsEventsBatchSize()
    {
        return intProperty(AnalyticsProperties.ANALYTICS_BATCH_SIZE, AnalyticsProperties.ANALYTICS_BATCH_SIZE_DEFAULT);
    }

    /**
     * Same parsing rule as isAnalyticsEnabled: a value other than "true" in any case means false.
     */
    public static boolean includeClientIp()
    {
        return Boolean.parseBoolean(System.getProperty(AnalyticsProperties.ANALYTICS_INCLUDE_CLIENT_IP, AnalyticsProperties.ANALYTICS_INCLUDE_CLIENT_IP_DEFAULT_VALUE));
    }

    private static int intProperty(String key, String defaultValue)
    {
        // The value is trimmed before parsing, so a property set to " 30 " yields 30, while "30s"
        // throws.
        return Integer.parseInt(System.getProperty(key, defaultValue).trim());
    }
}
