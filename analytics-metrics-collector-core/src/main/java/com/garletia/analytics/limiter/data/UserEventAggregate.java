/*
 * Events enter one at a time through addEvent or in bulk through mergeAggregate. Each metric keeps
 * a four-slot row indexed by SUM, SOS, MIN and MAX, with long and double metrics in separate
 * tables that follow their name arrays. getMetricAggregates then wraps those rows as
 * MetricAggregate views for readers such as ScheduledLimiterAndAggregator. The sample event and
 * value vector are fixed at construction and are only handed back.
 */
package com.garletia.analytics.limiter.data;

import com.garletia.analytics.limiter.EventAggregate;
import com.garletia.analytics.limiter.MetricAggregate;
import com.garletia.analytics.limiter.NamePath;
import com.garletia.analytics.limiter.UserEvent;

/**
 * Counts the events with one vector of collapsible values and keeps sum, sum of squares, min and
 * max of each of their long and double metrics.
 */
public class UserEventAggregate implements EventAggregate {

    /**
     * Slot positions inside every stats row, matching the [sum, sum of squares, min, max] order
     * that readers expect.
     */
    private static final int SUM = 0;
    private static final int SOS = 1;
    private static final int MIN = 2;
    private static final int MAX = 3;

    private final UserEvent sampleEvent;
    private final ValueVector valueVector;
    private final NamePath[] collapsibleDimensions;
    private final NamePath[] longMetricDimensions;
    private final NamePath[] doubleMetricDimensions;
    private final long[][] longStats;
    private final double[][] doubleStats;
    private int eventCount = 0;

    public UserEventAggregate(UserEvent sampleEvent, ValueVector valueVector, NamePath[] collapsibleDimensions,
                              NamePath[] longMetricDimensions, NamePath[] doubleMetricDimensions) {
        this.sampleEvent = sampleEvent;
        this.valueVector = valueVector;
        this.collapsibleDimensions = collapsibleDimensions;
        this.longMetricDimensions = longMetricDimensions;
        this.doubleMetricDimensions = doubleMetricDimensions;
        this.longStats = new long[longMetricDimensions.length][4];
        this.doubleStats = new double[doubleMetricDimensions.length][4];
    }

    /**
     * Each value v becomes [v, v*v, v, v] before merging; for example, long values 3 then 5 leave
     * [8, 34, 3, 5]. While eventCount is 0, the first-event flag makes min and max copy v instead
     * of comparing it with the zero fill.
     */
    public void addEvent(UserEvent event) {
        long[] longs = event.getLongMetrics(longMetricDimensions);
        for (int i = 0; i < longs.length; i++) {
            merge(longStats[i], new long[]{longs[i], longs[i] * longs[i], longs[i], longs[i]}, eventCount == 0);
        }
        double[] doubles = event.getDoubleMetrics(doubleMetricDimensions);
        for (int i = 0; i < doubles.length; i++) {
            merge(doubleStats[i], new double[]{doubles[i], doubles[i] * doubles[i], doubles[i], doubles[i]}, eventCount == 0);
        }
        // Incremented last, so all metrics of one event share the same first-event flag.
        eventCount++;
    }

    /**
     * Adds the events of another aggregate over the same metrics to this one.
     */
    public void mergeAggregate(UserEventAggregate other) {
        // Skipping an empty other keeps its zero rows from pulling this min down to 0 or this max
        // up to 0.
        if (other.eventCount == 0) {
            return;
        }
        // Rows are matched by index, so other must list the same metrics in the same order; an
        // empty this copies other's min and max.
        for (int i = 0; i < longStats.length; i++) {
            merge(longStats[i], other.longStats[i], eventCount == 0);
        }
        for (int i = 0; i < doubleStats.length; i++) {
            merge(doubleStats[i], other.doubleStats[i], eventCount == 0);
        }
        eventCount += other.eventCount;
    }

    private static void merge(long[] stats, long[] added, boolean first) {
        stats[SUM] += added[SUM];
        stats[SOS] += added[SOS];
        stats[MIN] = first ? added[MIN] : Math.min(stats[MIN], added[MIN]);
        stats[MAX] = first ? added[MAX] : Math.max(stats[MAX], added[MAX]);
    }

    private static void merge(double[] stats, double[] added, boolean first) {
        stats[SUM] += added[SUM];
        stats[SOS] += added[SOS];
        stats[MIN] = first ? added[MIN] : Math.min(stats[MIN], added[MIN]);
        stats[MAX] = first ? added[MAX] : Math.max(stats[MAX], added[MAX]);
    }

    @Override
    public int getEventCount() {
        return eventCount;
    }

    @Override
    public UserEvent getSampleEvent() {
        return sampleEvent;
    }

    public ValueVector getValueVector() {
        return valueVector;
    }

    @Override
    public NamePath[] getCollapsibleDimensions() {
        return collapsibleDimensions;
    }

    /**
     * The values of the collapsible dimensions in the order of getCollapsibleDimensions().
     */
    @Override
    public Object[] getCollapsibleValues() {
        // This is the vector's own array, not a copy.
        return valueVector.values;
    }

    @Override
    public MetricAggregate[] getMetricAggregates() {
        // Returns null rather than an empty array; the caller in ScheduledLimiterAndAggregator
        // then writes only a plain count.
        if (longMetricDimensions.length + doubleMetricDimensions.length == 0) {
            return null;
        }
        // Long metrics fill the first slots and doubles follow; for example, two long metrics and
        // one double metric give slots 0, 1 and 2.
        MetricAggregate[] result = new MetricAggregate[longMetricDimensions.length + doubleMetricDimensions.length];
        for (int i = 0; i < longMetricDimensions.length; i++) {
            // Passes the live row, so later addEvent calls show through a held view, while arrays
            // already returned by its getters stay as they were.
            result[i] = new Aggregate(longMetricDimensions[i], longStats[i], null);
        }
        for (int i = 0; i < doubleMetricDimensions.length; i++) {
            result[longMetricDimensions.length + i] = new Aggregate(doubleMetricDimensions[i], null, doubleStats[i]);
        }
        return result;
    }

    /**
     * Only the getter matching isDoubleMetric may be called, since the other array is null.
     */
    private static class Aggregate implements MetricAggregate {
        private final NamePath name;
        private final long[] longValues;
        private final double[] doubleValues;

        Aggregate(NamePath name, long[] longValues, double[] doubleValues) {
            this.name = name;
            this.longValues = longValues;
            this.doubleValues = doubleValues;
        }

        @Override
        public NamePath getMetricName() {
            return name;
        }

        @Override
        public boolean isDoubleMetric() {
            return doubleValues != null;
        }

        @Override
        public double[] getAsDouble() {
            return doubleValues.clone();
        }

        @Override
        public long[] getAsLong() {
            return longValues.clone();
        }
    }
}
