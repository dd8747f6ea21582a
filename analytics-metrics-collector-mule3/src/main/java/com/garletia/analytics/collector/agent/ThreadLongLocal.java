/*
 * Holds a per-thread Long that reads as zero in each thread until set.
 */
package com.garletia.analytics.collector.agent;

class ThreadLongLocal extends ThreadLocal<Long> {
    @Override
    protected Long initialValue() {
        return 0L;
    }
}
