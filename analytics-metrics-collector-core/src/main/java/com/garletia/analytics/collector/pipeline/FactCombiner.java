/*
 * Merges a batch of Facts into one: the dimensions, metrics and attributes of later facts
 * overwrite those of earlier ones, and a duration metric holds the time between the first and the
 * last event. A batch gives no result when none of its facts has the final dimension or when it
 * holds a single event. The merging runs in Transformer, which the constructor assigns to the
 * inherited processor field.
 */
package com.garletia.analytics.collector.pipeline;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import javax.annotation.Nullable;

public class FactCombiner extends GroupByKeyReducer<Fact, Fact> {
    /**
     * A batch is merged only if at least one of its facts has this dimension.
     */
    private String finalDimension;
    private String durationMetric;

    public FactCombiner(int maxSize, String finalDimension, String durationMetric) {
        super(maxSize, null);
        this.finalDimension = finalDimension;
        this.durationMetric = durationMetric;
        // Set after the super call because Transformer is an inner class and reads finalDimension
        // and durationMetric from this instance.
        this.processor = new Transformer();
    }

    private class Transformer implements EventBatchMapper<Fact, Fact> {
        @Nullable
        @Override
        public Collection<Event<Fact>> process(Collection<Event<Fact>> events) {
            Fact result = mergeFacts(events);
            if (result != null) {
                // The merged event takes the time of the first event in iteration order.
                return Arrays.asList(new Event<>(events.iterator().next().getTime(), result));
            }
            return null;
        }

        @Nullable
		private Fact mergeFacts(Collection<Event<Fact>> events) {
            if (!isFinalDimensionPresent(events)) {
                return null;
            }

            Fact result = null;
            Event<Fact> firstEvent = null;
            Event<Fact> lastEvent = null;
            for (Event<Fact> event : events) {
                Fact fact = event.getValue();

                if (result == null) {
                    result = new Fact();
                    firstEvent = event;
                }

                // Later facts overwrite earlier keys; for example, a=1 and then a=2 leaves a=2.
                for (Map.Entry<String, String> entry : fact.getDimensionMap().entrySet()) {
                    result.setDimension(entry.getKey(), entry.getValue());
                }
                for (String name : fact.getLongMetrics()) {
                    result.setLongMetric(name, fact.getLongMetric(name));
                }
				for (String name : fact.getDoubleMetrics()) {
					result.setDoubleMetric(name, fact.getDoubleMetric(name));
				}
				for (Fact.Attribute attr : fact.getAttributes()) {
					result.setAttribute(attr, fact.getAttribute(attr));
				}
                lastEvent = event;
            }
            // A single event leaves firstEvent and lastEvent as the same object, so batches with
            // fewer than two events give null.
            if (result != null && firstEvent != null && lastEvent != null && firstEvent != lastEvent) {
                // Times 1000 and 1500 give 500; if the last event is earlier, say 1500 and then
                // 1000, the clamp gives 0. This also overwrites any merged long metric with the
                // same name.
                result.setLongMetric(durationMetric, Math.max(lastEvent.getTime() - firstEvent.getTime(), 0L));
                return result;
            }
            return null;
        }

        private boolean isFinalDimensionPresent(Collection<Event<Fact>> events) {
            for (Event<Fact> event : events) {
                Fact fact = event.getValue();
                if (fact.getDimensions().contains(finalDimension)) {
                    return true;
                }
            }
            return false;
        }
    }
}
