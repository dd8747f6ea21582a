package com.garletia.analytics.limiter;

import java.util.Collection;

/**
 * Aggregates batches of UserEvents. DefaultEventProcessorBuilder checks the config before creating
 * the implementation.
 */
public interface EventProcessor {

    /**
     * Set the config to be used by the processor.
     */
    void setConfiguration(EventProcessorConfig config);

    /**
     * Process/aggregate events
     */
    void append(Collection<? extends UserEvent> events);

    /**
     * Get the number of input events to the processor
     * @return the number of input events
     */
    int getInputEventCount();

    /**
     * Get the output event count from the processor
     * @return the number of output events
     */
    int getOutputEventCount();

    EventProcessorResult retrieveProcessorResult();

    /**
     * DefaultEventProcessorBuilder.buildFactory returns one built from values read at that moment.
     */
    interface Factory {
        EventProcessor createProcessor();
    }
}
