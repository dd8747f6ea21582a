/*
 * Gives every processor it creates the same ImmutableEventProcessorConfig: createProcessor builds
 * a new EventProcessorImpl around the one instance stored at construction.
 */
package com.garletia.analytics.limiter.processor;

import com.garletia.analytics.limiter.EventProcessor;

/**
 * Creates processors that share one fixed configuration.
 */
public class ImmutableEventProcessorFactory implements EventProcessor.Factory {

    private final ImmutableEventProcessorConfig config;

    public ImmutableEventProcessorFactory(ImmutableEventProcessorConfig config) {
        this.config = config;
    }

    @Override
    public EventProcessor createProcessor() {
        return new EventProcessorImpl(config);
    }
}
