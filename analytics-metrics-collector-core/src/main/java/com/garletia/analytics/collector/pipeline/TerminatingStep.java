package com.garletia.analytics.collector.pipeline;

/**
 * A pipeline step that uses an EventConsumer to process the event.
 */
final class TerminatingStep<I> extends Step<I, Void> {

    /**
     * The consumer is the end of the chain. This step never calls nextProcess, so the next link is
     * never used.
     */
    private final EventConsumer<I> consumer;

    TerminatingStep(EventConsumer<I> consumer) {
        this.consumer = consumer;
    }

    @Override
    protected void process(Event<I> event) {
        consumer.consume(event);
    }
}
