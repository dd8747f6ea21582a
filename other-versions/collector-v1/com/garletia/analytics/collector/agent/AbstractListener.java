/*
 * Gives each thread a number and a call counter for naming outbound calls. The number is drawn
 * once per thread from a shared atomic sequence, the counter starts at zero, and both are joined
 * to an inbound id.
 */
package com.garletia.analytics.collector.agent;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractListener {

    private static final AtomicInteger nextThreadId = new AtomicInteger(0);
    private static final ThreadLocal<Integer> currentThreadId = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            // Runs on a thread's first get, so numbers follow first use: the first two threads to
            // ask get 0 and 1.
            return nextThreadId.getAndIncrement();
        }
    };
    private static final ThreadLocal<Long> outboundInvocationCounter = new ThreadLocal<Long>() {
        @Override
        protected Long initialValue() {
            return 0l;
        }
    };

    protected static void incrementOutboundInvocationCounter() {
        outboundInvocationCounter.set(outboundInvocationCounter.get() + 1);
    }

    protected static String generateOutboundInvocationId(String muleInvocationId) {
        // Id "abc" on thread 3 with counter 2 gives "abc/3/2". The counter is only read here, so
        // it changes only when incrementOutboundInvocationCounter runs on the same thread.
        return muleInvocationId + "/" + currentThreadId.get() + "/" + outboundInvocationCounter.get();
    }
}
