/*
 * Holds the limiter results of one processing pass together with the count of input events behind
 * them; that count is read only by the text form.
 */
package com.garletia.analytics.limiter.processor;

import com.garletia.analytics.limiter.EventLimiterResult;
import com.garletia.analytics.limiter.EventProcessorResult;

import java.util.List;

public class EventProcessorResultImpl implements EventProcessorResult {

    private final int inputEventCount;
    private final List<EventLimiterResult> limiterResults;

    public EventProcessorResultImpl(int inputEventCount, List<EventLimiterResult> limiterResults) {
        this.inputEventCount = inputEventCount;
        this.limiterResults = limiterResults;
    }

    @Override
    public List<EventLimiterResult> getLimiterResults() {
        return limiterResults;
    }

    @Override
    public String toString() {
        // For example, 3 results from 120 events read "EventProcessorResult with 3 groups of 120
        // input events".
        return "EventProcessorResult with " + limiterResults.size() + " groups of " + inputEventCount + " input events";
    }
}
