package com.garletia.analytics.collector.pipeline;

import java.util.Collection;

/**
 * A pipeline that an event traverses with each step performing a different job on the event.
 */
public class EventPipeline<S> {

    /**
     * Head of the linked chain of steps. Events enter here and every later step is reached only
     * through each step's next link.
     */
    private final Step<S, ?> firstStep;

    /**
     * A fluent-type builder to construct the pipeline. The basic use is:
     *
     * <code>
     * EventPipeline.startWith(mapper1).continueWith(mapper2).continueWith(mapper3).endWith(consumer)
     * </code>
     */
    public static class Builder<S, I, O> {

        /**
         * Kept unchanged through every builder call so the finished pipeline always starts at the
         * step given to startWith.
         */
        private final Step<S, ?> firstStep;
        /**
         * The step that the next continueWith, fork or endWith call links onto.
         */
        private final Step<I, O> currentStep;

        private Builder(Step<S, ?> first, Step<I, O> current) {
            this.firstStep = first;
            this.currentStep = current;
        }

        /**
         * Continue the pipeline with another step
         */
        public <T> Builder<S, O, T> continueWith(Step<O, T> nextStep) {
            // Links the chain in place. Calling continueWith twice on the same builder relinks the
            // same step and drops the earlier branch.
            currentStep.next = nextStep;
            return new Builder<>(this.firstStep, nextStep);
        }

        /**
         * Continue the pipeline with a step that transforms the event using the given mapper
         */
        public <T> Builder<S, O, T> continueWith(EventMapper<O, T> transformer) {
            return continueWith(new TransformingStep<>(transformer));
        }

        /**
         * Split the stream into the given downstream pipelines
         */
        public EventPipeline<S> fork(Collection<EventPipeline<O>> pipelines) {
            ForkStep<O> forkStep = new ForkStep<>(pipelines);
            currentStep.setNext(forkStep);

            // The fork is terminal: nothing can be chained after it, so the pipeline is built
            // here.
            return new EventPipeline<>(this.firstStep);
        }

        /**
         * End the pipeline with the passed in consumer
         */
        public EventPipeline<S> endWith(EventConsumer<O> consumer) {
            TerminatingStep<O> finalStep = new TerminatingStep<>(consumer);
            currentStep.setNext(finalStep);

            return new EventPipeline<>(this.firstStep);
        }

        /**
         * End the pipeline with the passed in pipeline
         */
        public EventPipeline<S> endWith(EventPipeline<O> pipeline) {
            PipelineStep<O> finalStep = new PipelineStep<>(pipeline);
            currentStep.setNext(finalStep);

            return new EventPipeline<>(this.firstStep);
        }
    }

    /**
     * Constructor used by {@link Builder} object.
     */
    private EventPipeline(Step<S, ?> firstStep) {
        this.firstStep = firstStep;
    }

    /**
     * Start the pipeline
     */
    public static <I, O> Builder<I, I, O> startWith(Step<I, O> step) {
        // At the start the first step and the current step are the same object.
        return new Builder<>(step, step);
    }

    public static <I, O> Builder<I, I, O> startWith(EventMapper<I, O> transformer) {
        return startWith(new TransformingStep<>(transformer));
    }

    /**
     * Submit an event to the pipeline. This is not parallelized.
     */
    public void submit(Event<S> event) {
        // Runs synchronously on the caller's thread through each step until some step stops
        // passing the event on.
        firstStep.process(event);
    }

    /**
     * Submit a collection of events to the pipeline, in order. This is not parallelized.
     */
    public void submit(Collection<Event<S>> events) {
        for (Event<S> event : events) {
            firstStep.process(event);
        }
    }

    /** Start the pipeline steps */
    public void start() {
        // Follows next links from the head. A step's own start or stop override decides what
        // happens beyond its link, as ForkStep.stop does for its sub-pipelines.
        Step<?, ?> next = firstStep;
        while (next != null) {
            next.start();
            next = next.next;
        }
    }

    /** Stop the pipeline steps */
    public void stop() {
        Step<?, ?> next = firstStep;
        while (next != null) {
            next.stop();
            next = next.next;
        }
    }
}
