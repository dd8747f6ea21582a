package com.garletia.analytics.collector.pipeline;

import java.util.Collection;

/**
 * A pipeline step that sends an event to multiple pipelines, one after another.
 * This can implement a tee-like step.
 */
final class ForkStep<I> extends Step<I, Void> {

    /**
     * The sub-pipelines are fed in the collection's iteration order.
     */
    private final Collection<EventPipeline<I>> pipelines;

    ForkStep(Collection<EventPipeline<I>> pipelines) {
        this.pipelines = pipelines;
    }

    @Override
    protected void process(final Event<I> event) {
        // Add the event to each of the sub-pipeline for processing
        for (EventPipeline<I> pipeline : pipelines) {
            // Each sub-pipeline receives the same Event instance. A change made in one
            // sub-pipeline is visible to the ones that run after it.
            pipeline.submit(event);
        }
    }

    @Override
    protected void stop() {
        for (EventPipeline<I> pipeline : pipelines) {
            pipeline.stop();
        }
    }
}
