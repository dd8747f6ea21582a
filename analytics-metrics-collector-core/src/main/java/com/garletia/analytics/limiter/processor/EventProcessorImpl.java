package com.garletia.analytics.limiter.processor;

import com.garletia.analytics.limiter.EventLimiterResult;
import com.garletia.analytics.limiter.EventProcessor;
import com.garletia.analytics.limiter.EventProcessorConfig;
import com.garletia.analytics.limiter.EventProcessorResult;
import com.garletia.analytics.limiter.NamePath;
import com.garletia.analytics.limiter.UserEvent;
import com.garletia.analytics.limiter.data.ValueVector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups incoming events by the values of their retaining dimensions and feeds each group
 * into its own EventLimiter, which applies the configured limiting strategy.
 */

public class EventProcessorImpl implements EventProcessor {
    private EventProcessorConfig config;
    private int inputEventCount = 0;
    private int outputEventCount = 0;
    /**
     * Insertion order is kept, so results come out in the order each retaining-value combination
     * was first seen.
     */
    private Map<ValueVector, EventLimiter> limiters = new LinkedHashMap<ValueVector, EventLimiter>();

    /**
     * Constructor
     *
     * @param config configuration defining strategy, input events and maxOutput
     */
    public EventProcessorImpl(EventProcessorConfig config) {
        setConfiguration(config);
    }

    @Override
    public void setConfiguration(EventProcessorConfig configuration) {
        config = configuration;
    }

    /**
     * Append events
     *
     * @param events UserEvents based on which the limiting/aggregateing will be processed on
     */
    @Override
    public void append(Collection<? extends UserEvent> events) {
        // Counts every event in the batch, including an empty batch adding zero.
        inputEventCount += events.size();
        NamePath[] retainedDims = config.getRetainingDims();
        for (UserEvent event : events) {
            // Events whose retaining-dimension values are equal share a key, and so share one
            // limiter.
            ValueVector v = new ValueVector(event.getDimensionValues(retainedDims));
            EventLimiter limiter = limiters.get(v);
            if (limiter == null) {
                // Every group's limiter is created from the same configuration.
                limiter = new EventLimiterImpl(config);
                limiters.put(v, limiter);
            }
            limiter.append(event);
        }
    }

    /**
     * Get number of processed events
     */
    @Override
    public int getInputEventCount() {
        return inputEventCount;
    }

    /**
     * Get number of result output events.
     */
    @Override
    public int getOutputEventCount() {
        return outputEventCount;
    }

    /**
     * Trigger the EventProcessor to prepare summarized limitted events output
     */
    @Override
    public EventProcessorResult retrieveProcessorResult() {
        // The map is not cleared here, so each group's limiter is kept between retrievals.
        List<EventLimiterResult> results = new ArrayList<EventLimiterResult>();
        for (Map.Entry<ValueVector, EventLimiter> e : limiters.entrySet()) {
            EventLimiter limiter = e.getValue();
            EventLimiterResult result = limiter.retrieveLimiterResult();
            // Each aggregate is one output event.
            outputEventCount += result.getEventAggregates().length;
            results.add(result);
        }
        return new EventProcessorResultImpl(inputEventCount, results);
    }

    @Override
    public String toString() {
        return "EventProcessorImpl with config = " + config;
    }
}
