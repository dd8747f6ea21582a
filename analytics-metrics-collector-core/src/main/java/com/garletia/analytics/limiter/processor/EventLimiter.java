package com.garletia.analytics.limiter.processor;

import com.garletia.analytics.limiter.EventLimiterResult;
import com.garletia.analytics.limiter.UserEvent;

/**
 * Limits one group of events with equal retaining dimensions.
 */
public interface EventLimiter {

    void append(UserEvent event);

    /**
     * The rows of the events appended since the last retrieval.
     */
    EventLimiterResult retrieveLimiterResult();
}
