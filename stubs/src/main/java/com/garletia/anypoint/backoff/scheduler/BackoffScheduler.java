// Stand-in for the platform's backoff library: runs tasks with a fixed delay that grows while the platform answers with an outage
// status (see BackoffConfiguration).
package com.garletia.anypoint.backoff.scheduler;

import com.garletia.anypoint.backoff.configuration.BackoffConfiguration;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

public class BackoffScheduler {

  private final ScheduledExecutorService executor;
  private final BackoffConfiguration configuration;

  public BackoffScheduler(ScheduledExecutorService executor, BackoffConfiguration configuration) {
    this.executor = executor;
    this.configuration = configuration;
  }

  public void scheduleWithFixedDelay(BackoffRunnable task, long initialDelay, long delay, TimeUnit unit) {
    executor.schedule(new Run(task, delay, unit), initialDelay, unit);
  }

  public void shutdown() {
    executor.shutdownNow();
  }

  private class Run implements Runnable {
    private final BackoffRunnable task;
    private final long delay;
    private final TimeUnit unit;
    private int level;

    Run(BackoffRunnable task, long delay, TimeUnit unit) {
      this.task = task;
      this.delay = delay;
      this.unit = unit;
    }

    @Override
    public void run() {
      int status = task.run();
      if (configuration.isEnabled() && configuration.isOutage(status)) {
        level = Math.min(level + 1, configuration.getBackoffSteps());
      } else {
        level = Math.max(level - configuration.getBackonSteps(), 0);
      }
      long next = Math.round(unit.toMillis(delay) * configuration.factor(level, ThreadLocalRandom.current().nextDouble()));
      if (!executor.isShutdown()) {
        executor.schedule(this, next, TimeUnit.MILLISECONDS);
      }
    }
  }
}
