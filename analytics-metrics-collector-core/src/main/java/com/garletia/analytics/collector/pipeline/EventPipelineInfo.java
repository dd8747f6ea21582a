package com.garletia.analytics.collector.pipeline;

/**
 * A pipeline given to a listener, with the correlator of the shared pipeline it ends in.
 */
public class EventPipelineInfo<T> {

    private final EventPipeline<T> pipeline;
    private final EventCorrelator correlator;

    public EventPipelineInfo(EventPipeline<T> pipeline, EventCorrelator correlator) {
        this.pipeline = pipeline;
        this.correlator = correlator;
    }

    public EventPipeline<T> getPipeline() {
        return pipeline;
    }

    public EventCorrelator getCorrelator() {
        return correlator;
    }
}
