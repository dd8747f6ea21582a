/*
 * Chooses one list of caches by whether the event carries a policy violation, then offers the
 * event to each cache in that list.
 */
package com.garletia.mule.runtime.gw.analytics;

import com.garletia.mule.runtime.gw.analytics.cache.AnalyticsEventCache;
import com.garletia.mule.runtime.gw.api.analytics.AnalyticsHttpEvent;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Puts each event into every regular cache, or into every violations cache when a policy blocked
 * its request.
 */
public class AnalyticsEventDispatcher {

    private static final Logger LOGGER = LoggerFactory.getLogger(AnalyticsEventDispatcher.class);

    private final List<AnalyticsEventCache> regularCaches;
    private final List<AnalyticsEventCache> violationsCaches;

    public AnalyticsEventDispatcher(List<AnalyticsEventCache> regularCaches, List<AnalyticsEventCache> violationsCaches) {
        // Both lists are stored as given.
        this.regularCaches = regularCaches;
        this.violationsCaches = violationsCaches;
    }

    public void dispatch(AnalyticsHttpEvent event) {
        // A null violation selects the regular caches, any other value the violations caches, so
        // an event never goes to both lists.
        for (AnalyticsEventCache cache : event.getPolicyViolation() == null ? regularCaches : violationsCaches) {
            if (!cache.offer(event)) {
                // A refusal is only logged, and the loop goes on to offer the event to the
                // remaining caches.
                LOGGER.debug("Cache {} refused the event, its policy has reached the threshold", cache.getName());
            }
        }
    }
}
