package com.garletia.analytics.collector.pipeline;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

/**
 * Merges the facts sharing a grouping key into a single fact once the final dimension is present.
 *
 */
public class FactCombiner extends GroupByKeyReducer<Fact,Fact> {

    private String finalDimension;
    private String durationMetric;
    
    public FactCombiner(int maxSize, String finalDimension, String durationMetric) {
        // The processor cannot be built before super() returns, because the inner Transformer
        // needs this instance. It is therefore set just after.
        super(maxSize, null);
        this.finalDimension = finalDimension;
        this.durationMetric = durationMetric;
        this.processor = new Transformer();
    }
  
    private class Transformer implements EventBatchMapper<Fact,Fact> {

        public Collection<Event<Fact>> process(Collection<Event<Fact>> events) {

            Fact result = mergeFacts(events);
            if (result != null) {
                // The merged event keeps the time of the first event in the group.
                return Arrays.asList(
                    new Event<Fact>(
                        events.iterator().next().getTime(), 
                        result)
                );
            } else {
                return null;
            }
        }

        // merges the received events for a single grouping key 
        // returns null if the final dimension has not been received yet 
        // or if only a single event has been received. 
        
        private Fact mergeFacts(Collection<Event<Fact>> events) {
            
            // merge events only when the last one is received and correctly tagged
            
            if (!isFinalDimensionPresent(events)) {
                return null;
            }

            Fact result = null;
            Event<Fact> firstEvent = null;
            Event<Fact> lastEvent = null;
            
            for (Event<Fact> e : events) {
                Fact fact = e.getValue();
                if (result == null) {
                    // The result takes its name from the first fact. Only dimensions are merged;
                    // input metrics are not carried over.
                    result = new Fact(fact.getName());
                    firstEvent = e;
                }
                // Events are visited in arrival order, so a later value for the same dimension
                // replaces an earlier one.
                for (String name : fact.getDimensions()) {
                    result.setDimension(name, fact.getDimension(name));
                }
                lastEvent = e;
            }
            // At least two events are needed. A lone event, even one carrying the final dimension,
            // stays cached.
            if (firstEvent != null && lastEvent != null && firstEvent != lastEvent) {
                // Duration is the last time minus the first, e.g. 1250 - 1000 = 250.
                result.setLongMetric(durationMetric, lastEvent.getTime()-firstEvent.getTime());
                return result;
            } else {
                return null;
            }
        }

        private boolean isFinalDimensionPresent(Collection<Event<Fact>> events) {
            for (Event<Fact> e : events) {
                Fact fact = e.getValue();
                Set<String> dimNames = fact.getDimensions();
                if (dimNames.contains(finalDimension)) {
                    return true;
                }
            }
            return false;
        }

    }
}
