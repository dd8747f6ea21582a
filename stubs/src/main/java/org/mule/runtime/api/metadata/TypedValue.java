// Stand-in for the Mule 4 runtime API: a value with its size in bytes when known.
package org.mule.runtime.api.metadata;

import java.util.OptionalLong;

public class TypedValue<T> {

  private final T value;
  private final OptionalLong byteLength;

  public TypedValue(T value, OptionalLong byteLength) {
    this.value = value;
    this.byteLength = byteLength;
  }

  public T getValue() {
    return value;
  }

  public OptionalLong getByteLength() {
    return byteLength;
  }
}
