/*
 * Hands each incoming event to the next step off the caller's thread, in one of two modes fixed by
 * the constructor. Without an executor, process appends to a queue kept bounded by dropping its
 * oldest entries. A single reader thread created in start takes queued events and calls the next
 * step until stop clears the queue and enqueues the poison pill. With an executor, start does
 * nothing and each event becomes its own task. In both modes an exception from the next step is
 * logged and later events still flow.
 */
package com.garletia.analytics.collector.pipeline;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class passes events on to the next step on a separate thread.
 *
 * This implementation has a bounded queue of max size queueMaxSize; the earliest events are dropped when it is full.
 * Given an executor instead, it hands each event to that executor, whose own queue decides what is
 * dropped.
 */

public class AsyncProcessor<T> extends Step<T, T> {

    private static final Logger LOGGER = LogManager.getLogger(EventPipeline.class);

    /**
     * Compared by identity, so only this exact per-instance object ends the reader loop; what it
     * contains never matters.
     */
    private final Event<T> POISON_PILL = new Event<>(null, 0L);

    private LinkedBlockingQueue<Event<T>> queue = new LinkedBlockingQueue<>();
    private int queueMaxSize;

    @Nullable
    private ExecutorService executor;

    public AsyncProcessor(int maxQueueSize) {
        this.queueMaxSize = maxQueueSize;
    }

    public AsyncProcessor(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    protected void start() {
        if (executor != null) {
            return;
        }
        Thread thread = new Thread(new AsyncStepEventTask());
        LOGGER.debug("Starting EventReader Thread");
        thread.start();
    }

    @Override
    protected void stop() {
        queue.clear();
        // Clearing first discards events not yet taken, so the pill is the next item the reader
        // sees; the queue has no capacity limit, so offer is expected to succeed.
        if (!queue.offer(POISON_PILL)) {
            LOGGER.error("LinkedBlockingQueue.offer() unexpectedly returned false");
        }
    }

    @Override
    protected void process(Event<T> event) {
        if (event == null) {
            return;
        }
        if (executor != null) {
            executor.execute(() -> {
                try {
                    next.process(event);
                } catch (Exception e) {
                    LOGGER.error("Exception inside EventReader thread", e);
                }
            });
            return;
        }
        // Example: with queueMaxSize 3 and a, b, c queued, a new event d polls a and then appends
        // d.
        while (queue.size() >= this.queueMaxSize) {
            queue.poll();
            LOGGER.debug("Dropping earliest events since eventBufferQueue has reached max size.");
        }
        if (!queue.offer(event)) {
            LOGGER.error("LinkedBlockingQueue.offer() unexpectedly returned false");
        }
    }

    private class AsyncStepEventTask implements Runnable {

        @Override
        public void run() {
            
            while (true) {
                try {
                    final Event<T> event = queue.take();
                    if (event == POISON_PILL) {
                        break;
                    } else if (event != null) {
                        next.process(event);
                    }
                } catch (final Exception e) {
                    LOGGER.error("Exception inside EventReader thread", e);
                }
            }
            LOGGER.debug("Exiting EventReader Thread");
        }
    }
}
