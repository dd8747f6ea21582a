package com.garletia.analytics.collector.config;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks one at a time on a background thread and interrupts a task that has not finished
 * within the timeout, counted from when it was handed over. The threads are daemons, so they never
 * keep the JVM alive.
 */
public class SingleTimeoutTaskExecutor {

    private final ExecutorService executor;
    private final ScheduledExecutorService watchdog;
    private final long timeout;
    private final TimeUnit unit;

    public SingleTimeoutTaskExecutor(String threadNameFormat, long timeout, TimeUnit unit) {
        this.executor = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat(threadNameFormat).setDaemon(true).build());
        this.watchdog = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setNameFormat(threadNameFormat + "-timeout").setDaemon(true).build());
        this.timeout = timeout;
        this.unit = unit;
    }

    public void execute(Runnable task) {
        final Future<?> future = executor.submit(task);
        watchdog.schedule(new Runnable() {
            @Override
            public void run() {
                future.cancel(true);
            }
        }, timeout, unit);
    }
}
