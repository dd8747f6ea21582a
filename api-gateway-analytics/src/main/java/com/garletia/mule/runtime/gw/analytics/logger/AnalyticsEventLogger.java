/*
 * The flag is fixed at construction, so logging cannot be switched on or off for an existing
 * logger.
 */
package com.garletia.mule.runtime.gw.analytics.logger;

import com.garletia.mule.runtime.gw.api.analytics.AnalyticsHttpEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs each analytics event at info level while analytics logging is enabled.
 */
public class AnalyticsEventLogger {

    private static final Logger LOGGER = LoggerFactory.getLogger(AnalyticsEventLogger.class);

    /**
     * When false, logEvent does nothing at all.
     */
    private final boolean enabled;

    public AnalyticsEventLogger(boolean enabled) {
        this.enabled = enabled;
    }

    public void logEvent(AnalyticsHttpEvent event) {
        if (enabled) {
            LOGGER.info("Analytics event: {}", event);
        }
    }
}
