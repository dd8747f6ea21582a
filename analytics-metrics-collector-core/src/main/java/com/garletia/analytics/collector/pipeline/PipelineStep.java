/*
 * Terminal step that feeds every event into another pipeline's submit, letting pipelines be
 * chained.
 */
package com.garletia.analytics.collector.pipeline;

final class PipelineStep<I> extends Step<I,Void> {

    private EventPipeline<I> pipeline= null;

    PipelineStep(EventPipeline<I> pipeline) {
        this.pipeline = pipeline;
    }

    protected void process(Event<I> event) {
        pipeline.submit(event);
    }
}
