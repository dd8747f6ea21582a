package com.garletia.analytics.collector.pipeline;

/**
 * One link of a chain: process receives an event and forwards any results to next.
 */
public abstract class Step<I,O> {
    /**
     * Null until setNext is called. Forwarding subclasses call next without a null check, so it
     * must be set before events arrive.
     */
    protected Step<O,?> next = null;

    /**
     * Set the step reference that will be the next in the chain-of-responsibility.
     *
     * @param step The next step.
     */
    protected void setNext(Step<O, ?> step) {
        next = step;
    }

    protected abstract void process(Event<I> event);

    /**
     * Optional hook for performing initialization actions
     */
    protected void start() {}

    /**
     * Optional hook for performing finalization actions
     */
    protected void stop() {}
}
