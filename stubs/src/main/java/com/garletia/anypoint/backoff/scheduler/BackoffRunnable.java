// Stand-in for the platform's backoff library: a scheduled task that reports the status the platform answered it with.
package com.garletia.anypoint.backoff.scheduler;

public interface BackoffRunnable {

  int run();
}
