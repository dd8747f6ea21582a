/*
 * Runs a given Runnable through an event pipeline whose first stage is an AsyncProcessor and whose
 * last stage is a consumer that runs the task and then stops the pipeline. The constructor builds
 * and starts the pipeline, and trigger fires it by submitting an event.
 */
package com.garletia.analytics.collector.config;

import com.garletia.analytics.collector.pipeline.AsyncProcessor;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventConsumer;
import com.garletia.analytics.collector.pipeline.EventPipeline;

public class OneTimeThreadExecutor {

    private EventPipeline<Void> startPipeline;

    public OneTimeThreadExecutor(final Runnable runnable) {
        startPipeline =
                EventPipeline.startWith(new AsyncProcessor(1))
                        .endWith(new EventConsumer<Void>() {
                            @Override
                            public void consume(Event<Void> event) {
                                runnable.run();
                                // Stopping the pipeline right after the task has run is what
                                // limits the executor to a single run.
                                startPipeline.stop();
                            }
                        });
        startPipeline.start();
    }

    public void trigger() {
        // The payload is null because the consumer never reads it; only the event's arrival
        // matters.
        startPipeline.submit(new Event<Void>(null));
    }

}
