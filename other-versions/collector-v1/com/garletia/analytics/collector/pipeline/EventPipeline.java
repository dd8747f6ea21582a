/*
 * Runs events through a singly linked chain of steps, each holding a reference to the next. The
 * Builder grows the chain one step at a time, tracking the first step and the current tail, and
 * endWith attaches a terminal step and returns the pipeline. submit calls the first step on the
 * caller's thread; start and stop walk the chain through next from first to last, so each step
 * gets each call once.
 */
package com.garletia.analytics.collector.pipeline;

import java.util.Collection;

public class EventPipeline<S> {

    private Step<S,?> firstStep = null;

    private EventPipeline(Step<S,?> firstStep) {
        this.firstStep = firstStep;
    }

    public static <I, O> Builder<I, I, O> startWith(Step<I,O> step) {
        return new Builder<>(step, step);
    }

    public static <I, O> Builder<I, I, O> startWith(EventMapper<I,O> transformer) {
        return startWith(new TransformingStep<>(transformer));
    }

    public void submit(Event<S> event) {
        firstStep.process(event);
    }

    /**
     * Events are pushed one at a time in the collection's iteration order.
     */
    public void submit(Collection<Event<S>> events) {
        for (Event<S> e : events) {
            firstStep.process(e);
        }
    }

    public void start() {
        Step<?,?> step = firstStep;
        while(step != null) {
            step.start();
            step = step.next;
        }
    }

    public void stop() {
        Step<?,?> step = firstStep;
        while(step != null) {
            step.stop();
            step = step.next;
        }
    }

    public static class Builder <S,I,O> {

        private Step<S,?> firstStep = null;

        private Step<I,O> currentStep = null;

        private Builder(Step<S,?> first, Step<I,O> current) {
            this.firstStep = first;
            this.currentStep = current;
        }

        public <T> Builder<S,O,T> continueWith(Step<O,T> nextStep) {
            // Links the tail to the new step and returns a builder whose tail is that step; every
            // builder in the chain shares the same first step.
            currentStep.next =nextStep;
            return new Builder<>(firstStep, nextStep);
        }

        public <T> Builder<S,O,T> continueWith(EventMapper<O,T> transformer) {
            return continueWith(new TransformingStep<>(transformer));
        }

        public EventPipeline<S> endWith(EventConsumer<O> consumer) {
            TerminatingStep<O> finalStep = new TerminatingStep<>(consumer);
            currentStep.setNext(finalStep);
            return new EventPipeline<>(firstStep);
        }

        public EventPipeline<S> endWith(EventPipeline<O> consumer) {
            PipelineStep<O> finalStep = new PipelineStep<>(consumer);
            currentStep.setNext(finalStep);
            return new EventPipeline<>(firstStep);
        }
    }

}
