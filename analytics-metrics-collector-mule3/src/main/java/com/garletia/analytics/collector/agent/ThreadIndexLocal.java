/*
 * Gives each thread, on its first get, the next value from AbstractListener's shared invocation
 * counter.
 */
package com.garletia.analytics.collector.agent;

class ThreadIndexLocal extends ThreadLocal<Integer> {
    @Override
    protected Integer initialValue() {
        return AbstractListener.getInvocationCounter().getAndIncrement();
    }
}
