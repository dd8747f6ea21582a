/*
 * Counts events into aggregates keyed by the values of their collapsible dimensions, and ranks
 * those aggregates by event count. The constructor validates the config through configure and
 * caches the dimension arrays. begin() must run before getSortedEventList or getBufferSize,
 * because it creates the aggregate map and resets the counters. Subclasses read and write the
 * protected map, state and counters directly.
 */
package com.garletia.analytics.limiter.strategy;

import com.garletia.analytics.limiter.EventProcessorConfig;
import com.garletia.analytics.limiter.NamePath;
import com.garletia.analytics.limiter.UserEvent;
import com.garletia.analytics.limiter.data.OtherValue;
import com.garletia.analytics.limiter.data.UserEventAggregate;
import com.garletia.analytics.limiter.data.ValueVector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractAggregationStrategy implements EventLimiterStrategy {

    protected EventProcessorConfig config;
    protected Map<ValueVector, UserEventAggregate> eventAggregateByValue;
    protected UserEventAggregate otherEvent;
    protected StrategyState currentState;
    protected int numSamples;    
    protected double numEvents;
    protected NamePath[] retainingDimensions;
    protected NamePath[] collapsibleDimensions;
    protected NamePath[] longMetricDimensions;
    protected NamePath[] doubleMetricDimensions;

    protected AbstractAggregationStrategy(EventProcessorConfig config) {
        this.configure(config);
        this.retainingDimensions = config.getRetainingDims();
        this.collapsibleDimensions = config.getCollapsibleDims();
        this.longMetricDimensions = config.getLongMetricDims();
        this.doubleMetricDimensions = config.getDoubleMetricDims();
        this.numEvents = 0;
        this.numSamples = 0;        
    }

    @Override
    public void configure(EventProcessorConfig config) {
        // This rejects configs whose MaxOutput and SamplingSize add up to less than one, for
        // example when both are zero.
        if (config.getMaxOutput() + config.getSamplingSize() < 1)
            throw new IllegalArgumentException("Sum of SamplingSize and MaxOutputSize must be positive");
        // With no sampling, every output must fit in the container: MaxOutput 101 with
        // ContainerSize 100 throws.
        if (config.getSamplingSize() == 0 && config.getMaxOutput() > config.getContainerSize())
            throw new IllegalArgumentException("If no sampling, MaxOutput must be less than ContainerSize");
        if (config.getMaxOutput() == 0 && config.getSamplingSize() > config.getContainerSize())
            throw new IllegalArgumentException("If no sampling, MaxOutput must be less than ContainerSize");              
        // The config is stored only after every check passes, so a failing call leaves the
        // previous config in place.
        this.config = config;
    }

    @Override
    public boolean isLimiting() {
    	return true;
    }
    
    @Override
    public boolean isAggregating() {
    	return true;
    }

    protected ValueVector getRetainingValues(UserEvent inputEvent) {
        // When no retaining dimensions are configured, this returns null instead of an empty
        // vector, and callers must handle that.
        if (retainingDimensions != null) {
            Object[] values = inputEvent.getDimensionValues(retainingDimensions);
            return new ValueVector(values);
        }
        return null;
    }

    protected ValueVector getCollapsibleValues(UserEvent inputEvent) {
        if (collapsibleDimensions != null) {
            Object[] values = inputEvent.getDimensionValues(collapsibleDimensions);
            return new ValueVector(values);
        }
        return null;
    }

    protected ValueVector getOtherValueVector() {
        // This builds one OTHER per collapsible dimension from the config, so three dimensions
        // give [OTHER, OTHER, OTHER].
        Object[] otherVal = new Object[config.getCollapsibleDims().length];
        for (int i = 0; i < otherVal.length; i++) {
            otherVal[i] = OtherValue.OTHER;
        }
        return new ValueVector(otherVal);
    }

    protected List<Map.Entry<ValueVector, UserEventAggregate>> getSortedEventList() {

        List<Map.Entry<ValueVector, UserEventAggregate>> resultList = new ArrayList<Map.Entry<ValueVector, UserEventAggregate>>();

        // The list holds the map's own entries, so changing an aggregate through it also changes
        // the map.
        for (Map.Entry<ValueVector, UserEventAggregate> entry : eventAggregateByValue.entrySet()) {
            resultList.add(entry);
        }

        // sort
        Collections.sort(resultList, new Comparator<Map.Entry<ValueVector, UserEventAggregate>>() {

            @Override
            public int compare(Map.Entry<ValueVector, UserEventAggregate> o1, Map.Entry<ValueVector, UserEventAggregate> o2) {
                // Sorts descending by count, so counts 5 and 9 put the 9 first. The sort is
                // stable, so ties keep the map's iteration order.
                return o2.getValue().getEventCount() - o1.getValue().getEventCount();
            }
        });

        return resultList;
    }

    @Override
    public void begin() {
        this.currentState = StrategyState.COLLECTING_SAMPLES;
        // Replacing the map throws away the aggregates of any earlier run, so each begin() starts
        // counting from zero.
        this.eventAggregateByValue = new HashMap<ValueVector, UserEventAggregate>();
        this.numSamples = 0;
        this.numEvents = 0;
    }

    @Override
    public StrategyState getState() {
        return this.currentState;
    }

    @Override
    public int getBufferSize() {
        // This throws NullPointerException if begin() has not yet created the map.
        return eventAggregateByValue.size();
    }
    
}
