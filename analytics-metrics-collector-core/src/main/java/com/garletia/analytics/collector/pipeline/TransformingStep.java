/*
 * Maps each incoming event to zero or more output events through the EventMapper and forwards
 * every result, in order, to the next step; a null result forwards nothing.
 */
package com.garletia.analytics.collector.pipeline;

import java.util.Collection;

public class TransformingStep<I, O> extends Step<I, O> {

    private EventMapper<I, O> processor;

    public TransformingStep(EventMapper<I, O> processor) {
        this.processor = processor;
    }

    @Override
    protected void process(Event<I> event) {
        Collection<Event<O>> newEvents = processor.process(event);
        if(newEvents != null){
            for (Event<O> newEvent : newEvents){
                this.next.process(newEvent);
            }
        }
    }
}
