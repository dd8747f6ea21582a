/*
 * Passes each event unchanged to the next step while holding this instance's lock, so concurrent
 * callers reach that step one at a time.
 */
package com.garletia.analytics.collector.pipeline;

public class SynchronizedStep<T> extends Step<T,T>
{
    @Override protected synchronized void process(Event<T> event) { next.process(event); }
}
