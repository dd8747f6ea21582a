/*
 * Runs a supplied task once on a dedicated background thread. trigger pushes an empty event into a
 * pipeline whose async stage is backed by a one-thread executor. The final consumer runs the task
 * and then stops the pipeline.
 */
package com.garletia.analytics.collector.config;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.garletia.analytics.collector.pipeline.AsyncProcessor;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventConsumer;
import com.garletia.analytics.collector.pipeline.EventPipeline;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class OneTimeThreadExecutor {

  private EventPipeline<Void> startPipeline;

  public OneTimeThreadExecutor(Runnable runnable) {
    // One worker and a queue that holds a single task. If the worker is busy and a task is already
    // waiting, DiscardOldestPolicy drops the waiting task in favour of the newest one.
    ExecutorService executor = new ThreadPoolExecutor(1, 1,
        0L, TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<>(1),
        new ThreadFactoryBuilder().setNameFormat("OneTime-AsyncProcessor-%d").build(),
        new ThreadPoolExecutor.DiscardOldestPolicy());
    startPipeline = EventPipeline.startWith(new AsyncProcessor<Void>(executor)).endWith(
        new EventConsumer<Void>() {
          @Override
          public void consume(Event<Void> event) {
            runnable.run();
            startPipeline.stop();
          }
        });
    startPipeline.start();
  }

  public void trigger() {
    startPipeline.submit(new Event<>(null));
  }
}
