/*
 * Adds an average long metric to each fact from the count and sum metrics written by
 * ScheduledLimiterAndAggregator, changing the fact in place and passing the same event on.
 */
package com.garletia.analytics.collector.pipeline;

import java.util.Collection;
import java.util.Collections;

public class LongAverageCalculator implements EventMapper<Fact,Fact> {
    String inputBaseMetric;
    String outputAverageMetric;
    
    public LongAverageCalculator(String inputBaseMetric, String outputAverageMetric) {
        this.inputBaseMetric = inputBaseMetric;
        this.outputAverageMetric = outputAverageMetric;
    }
    
    @Override
    public Collection<Event<Fact>> process(Event<Fact> event) {
        Fact fact = event.getValue();
        Long count = fact.getLongMetric(ScheduledLimiterAndAggregator.toCountMetric(inputBaseMetric));
        Long sum = fact.getLongMetric(ScheduledLimiterAndAggregator.toSumMetric(inputBaseMetric));
        // Only long metrics are read, so sums stored as doubles leave the fact unchanged; the
        // division truncates, e.g. sum 10 over count 4 gives 2.
        if (count != null && sum != null) {
            fact.setLongMetric(outputAverageMetric, sum/count);
        }
        return Collections.singleton(event);
    }
}
