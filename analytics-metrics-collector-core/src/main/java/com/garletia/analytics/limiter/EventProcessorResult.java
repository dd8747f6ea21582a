/*
 * Exposes the limiter results, each covering one group of events.
 */
package com.garletia.analytics.limiter;

import java.util.List;

public interface EventProcessorResult {

    List<EventLimiterResult> getLimiterResults();
}
