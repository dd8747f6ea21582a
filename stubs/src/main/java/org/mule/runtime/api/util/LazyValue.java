// Stand-in for the Mule 4 runtime API: a value computed on first use.
package org.mule.runtime.api.util;

import java.util.function.Supplier;

public class LazyValue<T> implements Supplier<T> {

  private Supplier<T> supplier;
  private T value;

  public LazyValue(Supplier<T> supplier) {
    this.supplier = supplier;
  }

  @Override
  public synchronized T get() {
    if (supplier != null) {
      value = supplier.get();
      supplier = null;
    }
    return value;
  }
}
