/*
 * Pairs two caches fixed at construction; the pollers manager pushes the regular one on one poller
 * and the violations one on the other.
 */
package com.garletia.mule.runtime.gw.analytics.cache;

/**
 * A regular events cache and the policy violations cache that goes with it.
 */
public class AnalyticsEventCaches {

    /**
     * Read through getRegularEventsCache by the regular events poller.
     */
    private final AnalyticsEventCache regularEventsCache;
    /**
     * Read through getViolationsEventsCache by the violations poller.
     */
    private final AnalyticsEventCache violationsEventsCache;

    public AnalyticsEventCaches(AnalyticsEventCache regularEventsCache, AnalyticsEventCache violationsEventsCache) {
        this.regularEventsCache = regularEventsCache;
        this.violationsEventsCache = violationsEventsCache;
    }

    public AnalyticsEventCache getRegularEventsCache() {
        return regularEventsCache;
    }

    public AnalyticsEventCache getViolationsEventsCache() {
        return violationsEventsCache;
    }
}
