/*
 * Holds two values of any types together, fixed at creation, with a readable text form.
 */
package com.garletia.analytics.collector.util;

/**
 * An immutable pair. Either element may be null.
 */
public final class Tuple<A, B> {

  private final A first;
  private final B second;

  private Tuple(A first, B second) {
    this.first = first;
    this.second = second;
  }

  /**
   * Static factory; the type arguments are inferred from the two values.
   */
  public static <A, B> Tuple<A, B> tuple(A first, B second) {
    return new Tuple<>(first, second);
  }

  public A first() {
    return first;
  }

  public B second() {
    return second;
  }

  @Override
  public String toString() {
    // For example, tuple(1, null) prints as "(1, null)".
    return "(" + first + ", " + second + ")";
  }
}
