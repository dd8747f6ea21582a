/*
 * Aggregates facts on a schedule inherited from ScheduledReducer, limiting how many distinct
 * groups come out. start creates an EventAggregator from the FactMeta and installs it as the
 * collector. Its add feeds each fact to a limiter processor built with the adaptive top-N
 * strategy, and collect turns every non-empty aggregate the processor returns into a new fact
 * named after the FactMeta. Each output fact gets retaining dimensions from a sample event,
 * collapsible dimensions with the OTHER marker renamed, and per metric a count, sum, sum of
 * squares, minimum and maximum under suffixed names built by the static helpers.
 */
package com.garletia.analytics.collector.pipeline;

import com.garletia.analytics.limiter.DefaultEventProcessorBuilder;
import com.garletia.analytics.limiter.EventAggregate;
import com.garletia.analytics.limiter.EventLimiterResult;
import com.garletia.analytics.limiter.EventProcessor;
import com.garletia.analytics.limiter.MetricAggregate;
import com.garletia.analytics.limiter.NamePath;
import com.garletia.analytics.limiter.StrategyType;
import com.garletia.analytics.limiter.data.StringNamePath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ScheduledLimiterAndAggregator extends ScheduledReducer<Fact,Fact> {

    public static final String METRIC_SUFFIX_MIN = ".min";
    public static final String METRIC_SUFFIX_MAX = ".max";
    public static final String METRIC_SUFFIX_SUM = ".sum";
    public static final String METRIC_SUFFIX_SOS = ".sos";
    public static final String METRIC_SUFFIX_COUNT = ".count";

    /**
     * Label substituted for values the limiter folded together, unless setOtherValue replaces it.
     */
    public static final String DEFAULT_OTHER = "other";
    
    private final String resultEventType;
    private final int maxOutput;
    
    private final FactMeta factMeta;
    private String otherValue = DEFAULT_OTHER; 

    public ScheduledLimiterAndAggregator(long period, FactMeta factMeta, int maxOutput) {
        super(period);
        this.factMeta = factMeta;
        this.resultEventType = factMeta.getName();
        this.maxOutput = maxOutput;
    }

    /**
     * Only takes effect if called before start, because start copies the current value into the
     * new aggregator.
     */
    public ScheduledLimiterAndAggregator setOtherValue(String otherValue) {
        this.otherValue = otherValue;
        return this;
    }

    protected void start() {
        // A new aggregator is built on every start, so starting again begins from an empty
        // limiter.
        this.collector = new EventAggregator(resultEventType, maxOutput, otherValue, factMeta);
        super.start();
    }

    /**
     * Keeps the collection's iteration order, which for FactMeta lists is the order names were
     * added.
     */
    private static NamePath[] toNamePathArray(Collection<String> nameStrings) {
        final NamePath[] result = new NamePath[nameStrings.size()];
        int i = 0;
        for(String s: nameStrings) {
            result[i] = new StringNamePath(s);
            i++;
        }
        return result;
    }
    
    /**
     * Example: toCountMetric("latency") gives "latency.count"; the other helpers append .min,
     * .max, .sum or .sos the same way.
     */
    public static String toCountMetric(String baseMetric) {
        return baseMetric + METRIC_SUFFIX_COUNT;
    }

    public static String toMinMetric(String baseMetric) {
        return baseMetric + METRIC_SUFFIX_MIN;
    }
    
    public static String toMaxMetric(String baseMetric) {
        return baseMetric + METRIC_SUFFIX_MAX;
    }

    public static String toSumMetric(String baseMetric) {
        return baseMetric + METRIC_SUFFIX_SUM;
    }
    
    public static String toSosMetric(String baseMetric) {
        return baseMetric + METRIC_SUFFIX_SOS;
    }
    
    private static class EventAggregator implements EventCollector<Fact,Fact> {

        private String resultEventType;
        private NamePath[] retainingDimensions = new NamePath[0];
        /**
         * The constructor always overwrites this default and retainingDimensions, so their initial
         * values never reach collect.
         */
        private String otherValue = "<other>";

        private EventProcessor dataLimiterProcessor;

        EventAggregator(String resultEventType, int maxOutput, String otherValue, FactMeta factMeta) {
            this.resultEventType = resultEventType;
            this.retainingDimensions = toNamePathArray(factMeta.getRetainingDimensions());
            this.otherValue = otherValue;

            // Each container holds twice the output limit, e.g. maxOutput 50 gives a container
            // size of 100.
            DefaultEventProcessorBuilder builder = new DefaultEventProcessorBuilder()
                   .setStrategy(StrategyType.ADAPTIVE_TOP_N)
                   .setMaxOutput(maxOutput)
                   .setContainerSize(2 * maxOutput);

            for(NamePath np: retainingDimensions) {
                builder.addRetainingDimension(np);
            }
            for(NamePath np: toNamePathArray(factMeta.getCollapsibleDimensions())) {
                builder.addCollapsibleDimension(np);
            }
            for(NamePath np: toNamePathArray(factMeta.getLongMetrics())) {
                builder.addLongMetric(np);
            }
            for(NamePath np: toNamePathArray(factMeta.getDoubleMetrics())) {
                builder.addDoubleMetric(np);
            }
            this.dataLimiterProcessor = builder.build();
        }

        public void add(Event<Fact> event) {
            // Facts are appended one at a time as they arrive; this class emits nothing until
            // collect.
            this.dataLimiterProcessor.append(Collections.singleton(event.getValue()));
        }

        public Collection<Event<Fact>> collect() {
            final List<Event<Fact>> result = new ArrayList<>();
            // One timestamp is taken per collection and stamped on every output fact, so the
            // original event times are not carried over.
            final long time = System.currentTimeMillis();
            final List<EventLimiterResult> list = dataLimiterProcessor.retrieveProcessorResult()
                    .getLimiterResults();
            for (final EventLimiterResult elr : list) {
                final EventAggregate[] aggregates = elr.getEventAggregates();
                if (aggregates != null) {
                    for (EventAggregate aggregate : aggregates) {
                        final Fact fact = new Fact(resultEventType);
                        // Aggregates with no events produce no output fact.
                        if (aggregate.getEventCount() > 0) {

                            // generate Fact dimensions from EventAggregate dimensions

                            for (NamePath np : retainingDimensions) {
                                // Retaining values come from the aggregate's sample event and are
                                // stored as strings; a null value adds no dimension.
                                Object value = aggregate.getSampleEvent().getDimensionValue(np);
                                if (value != null) {
                                    fact.setDimension(np.toString(), value.toString());
                                }
                            }

                            final NamePath[] collapsibleDimensions = aggregate.getCollapsibleDimensions();
                            final Object[] collapsibleValues =  aggregate.getCollapsibleValues();

                            // The collapsible names and values arrays are read by the same index,
                            // and a null value leaves that dimension off the fact.
                            if (collapsibleDimensions != null) {
                                for (int i=0; i<collapsibleDimensions.length; i++) {
                                    if (collapsibleValues[i] != null) {
                                        // The OTHER marker is matched by identity and replaced
                                        // with otherValue, "other" by default.
                                        final String val = (collapsibleValues[i] == EventAggregate.OTHER) ? 
                                                otherValue : collapsibleValues[i].toString();
                                        fact.setDimension(
                                                collapsibleDimensions[i].toString(), 
                                                val
                                        );
                                    }
                                }
                            }

                            // generate Fact statistics metrics from EventAggregate metrics

                            final MetricAggregate[] metricAggregates = aggregate.getMetricAggregates();

                            // Without metric aggregates the fact instead gets a plain "count"
                            // metric with no base name or suffix.
                            if (metricAggregates != null) {
                                for (MetricAggregate ma : metricAggregates) {

                                    final String metricBase = ma.getMetricName().toString();

                                    // metricName.count + (min,max,sum,sumOfSquares of metric)

                                    final String countMetricName = toCountMetric(metricBase);
                                    // The count is the aggregate's event count, so every metric of
                                    // one aggregate gets the same value, e.g. latency.count and
                                    // size.count both 4 for four events; it is stored as a long
                                    // even for double metrics.
                                    fact.setLongMetric(countMetricName, (long) aggregate.getEventCount());

                                    final String sumMetricName = toSumMetric(metricBase);
                                    final String sumOfSquaresMetricName = toSosMetric(metricBase);
                                    final String minMetricName = toMinMetric(metricBase);
                                    final String maxMetricName = toMaxMetric(metricBase);

                                    // Double metrics keep their statistics as doubles, so
                                    // LongAverageCalculator, which reads only long metrics, finds
                                    // no sum for them.
                                    if (ma.isDoubleMetric()) {
                                        // The arrays are read as index 0 sum, 1 sum of squares, 2
                                        // minimum, 3 maximum.
                                        final double[] values = ma.getAsDouble();
                                        fact.setDoubleMetric(minMetricName, values[2]);
                                        fact.setDoubleMetric(maxMetricName, values[3]);
                                        fact.setDoubleMetric(sumMetricName, values[0]);
                                        fact.setDoubleMetric(sumOfSquaresMetricName, values[1]);
                                    } else {
                                        final long[] values = ma.getAsLong();
                                        fact.setLongMetric(minMetricName, values[2]);
                                        fact.setLongMetric(maxMetricName, values[3]);
                                        fact.setLongMetric(sumMetricName, values[0]);
                                        fact.setLongMetric(sumOfSquaresMetricName, values[1]);
                                    }
                                }
                            } else {
                                // copy count of all events if metrics is null
                                fact.setLongMetric("count", (long)aggregate.getEventCount());
                            }
                            // Only non-empty aggregates reach this point, so the result holds at
                            // most one fact per aggregate.
                            result.add(new Event<Fact>(time, fact));
                        }
                    }
                }
            }
            // Facts come out in the order of the limiter results and, within each, of their
            // aggregates.
            return result;
        }
    }
}
