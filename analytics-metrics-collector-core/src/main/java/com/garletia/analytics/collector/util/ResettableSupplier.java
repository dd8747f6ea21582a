package com.garletia.analytics.collector.util;

import com.google.common.base.Supplier;

import javax.annotation.Nullable;

import net.jcip.annotations.GuardedBy;

/**
 * Computes its value once, on the first get(), and keeps it until reset(); the next get() then
 * computes it again. Safe to share between threads.
 */
public class ResettableSupplier<T> implements Supplier<T> {

  private final Supplier<T> delegate;

  @GuardedBy("this")
  private boolean computed;

  @GuardedBy("this")
  @Nullable
  private T value;

  public ResettableSupplier(Supplier<T> delegate) {
    this.delegate = delegate;
  }

  @Override
  public synchronized T get() {
    if (!computed) {
      value = delegate.get();
      computed = true;
    }
    return value;
  }

  public synchronized void reset() {
    computed = false;
    value = null;
  }
}
