/*
 * Ends the chain: each event goes to the EventConsumer, and with output type Void nothing is
 * forwarded.
 */
package com.garletia.analytics.collector.pipeline;

final class TerminatingStep<I> extends Step<I, Void> {

    private EventConsumer<I> consumer = null;

    TerminatingStep(EventConsumer<I> consumer) {
        this.consumer = consumer;
    }

    @Override
    protected void process(Event<I> event) {
        consumer.consume(event);
    }
}
