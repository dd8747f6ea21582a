package com.garletia.analytics.collector.pipeline;

/**
 * The sink at the end of a pipeline.
 */
public interface EventConsumer<T> {

    void consume(Event<T> event);
}
