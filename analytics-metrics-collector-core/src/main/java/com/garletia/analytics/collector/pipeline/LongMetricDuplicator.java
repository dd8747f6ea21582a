/*
 * Copies one long metric of each fact under a second name, in place, and passes the same event on.
 */
package com.garletia.analytics.collector.pipeline;

import java.util.Collection;
import java.util.Collections;

public class LongMetricDuplicator implements EventMapper<Fact,Fact> {

    String inputMetric;
    String outputMetric;
    
    public LongMetricDuplicator(String inputMetric, String outputMetric) {
        this.inputMetric = inputMetric;
        this.outputMetric = outputMetric;
    }
    
    @Override
    public Collection<Event<Fact>> process(Event<Fact> event) {
        Fact fact = event.getValue();
        Long value = fact.getLongMetric(inputMetric);
        // A missing source leaves the fact untouched, so any value already under the output name
        // is kept.
        if (value != null) {
            fact.setLongMetric(outputMetric, value);
        }
        return Collections.singleton(event);
    }
}
