package com.garletia.analytics.collector.pipeline;

import javax.annotation.Nullable;

/**
 * A single step in an event pipeline. Consumes events and performs some kind of
 * processing on them, optionally passing resulting events on to the next step.
 *
 * @see GroupByKeyReducer
 * @see ScheduledReducer
 */
public abstract class Step<I, O> {
  @Nullable
  protected Step<O, ?> next = null;

  /**
   * Any step that was linked before is replaced, not chained after.
   */
  protected void setNext(Step<O, ?> step) {
    next = step;
  }

  protected abstract void process(Event<I> event);

  protected void start() {
  }

  protected void stop() {
  }

  protected void nextProcess(Event<O> event) {
    // The last step in a chain has no next, so its output is silently dropped.
    if(next!=null) {
      next.process(event);
    }
  }
}
