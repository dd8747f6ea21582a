/*
 * Buffers events in an EventCollector. On a fixed-rate schedule run by the given executor, it
 * drains the collector and sends the output, plus any events from the optional post-producer, to
 * the next step. Subclasses supply the collector; until one is set, incoming events are dropped
 * and ticks do nothing.
 */
package com.garletia.analytics.collector.pipeline;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScheduledReducer<I, O> extends Step<I, O> {

  private static final Logger LOGGER = LogManager.getLogger(AsyncProcessor.class);

  @Nullable
  protected EventCollector<I, O> collector;

  @Nullable
  protected EventProducer<O> optionalPostProducer;

  @Nullable
  private Future<?> scheduledTask;

  private final ScheduledExecutorService executor;
  private final long delay;
  private final long period;

  public ScheduledReducer(ScheduledExecutorService executor, long period) {
    this(executor, 0, period);
  }

  public ScheduledReducer(ScheduledExecutorService executor, long delay, long period) {
    this.executor = executor;
    this.delay = delay;
    this.period = period;
  }

  @Override
  protected void process(Event<I> event) {
    if (collector != null) {
      collector.add(event);
    }
  }

  @Override
  protected void start() {
    // Delay and period are in milliseconds. Ticks run on an executor thread, not on the thread
    // that submits events.
    scheduledTask = executor.scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        if (collector == null) {
          return;
        }

        try {
          Collection<Event<O>> aggregatedEvents = collector.collect();

          if (optionalPostProducer != null) {
            // Copied before the producer's events are added, so the collection returned by collect
            // is not modified.
            aggregatedEvents = new ArrayList<>(aggregatedEvents);
            aggregatedEvents.addAll(optionalPostProducer.produce());
          }

          for (Event<O> event : aggregatedEvents) {
            nextProcess(event);
          }
        } catch (Exception e) {
          LOGGER.error("Exception inside ScheduledAggregationStep thread", e);
        }
      }
    }, delay, period, TimeUnit.MILLISECONDS);
  }

  @Override
  protected void stop() {
    if (scheduledTask != null) {
      // false lets a tick that is already running finish instead of interrupting it. Clearing the
      // field makes a second stop do nothing.
      scheduledTask.cancel(false);
      scheduledTask = null;
    }
  }
}
