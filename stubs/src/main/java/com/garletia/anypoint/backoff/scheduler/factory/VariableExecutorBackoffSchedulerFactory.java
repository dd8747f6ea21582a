// Stand-in for the platform's backoff library: makes backoff schedulers, each on its own daemon thread.
package com.garletia.anypoint.backoff.scheduler.factory;

import com.garletia.anypoint.backoff.configuration.BackoffConfiguration;
import com.garletia.anypoint.backoff.scheduler.BackoffScheduler;

import java.util.concurrent.Executors;

public class VariableExecutorBackoffSchedulerFactory {

  public BackoffScheduler create(String name, BackoffConfiguration configuration) {
    return new BackoffScheduler(Executors.newSingleThreadScheduledExecutor(runnable -> {
      Thread thread = new Thread(runnable, name);
      thread.setDaemon(true);
      return thread;
    }), configuration);
  }
}
