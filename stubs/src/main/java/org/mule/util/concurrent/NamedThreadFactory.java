// Stand-in for the Mule 3 runtime API: makes threads named after a prefix.
package org.mule.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

  private final String name;
  private final AtomicInteger counter = new AtomicInteger(1);

  public NamedThreadFactory(String name) {
    this.name = name;
  }

  @Override
  public Thread newThread(Runnable runnable) {
    Thread thread = new Thread(runnable, name + "." + counter.getAndIncrement());
    thread.setDaemon(true);
    return thread;
  }
}
