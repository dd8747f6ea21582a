/*
 * Immutable settings made of a nested flag and a snapshot of common setting names.
 */
package com.garletia.analytics.collector.metrics;

import com.google.common.collect.ImmutableSet;
import com.google.errorprone.annotations.Immutable;

import java.util.Set;

@Immutable
public final class BatcherSettings {

  private final boolean nested;
  private final ImmutableSet<String> commonsSettings;

  public BatcherSettings(boolean nested, Set<String> commonsSettings) {
    this.nested = nested;
    // copyOf takes a snapshot, so later changes to the caller's set don't show through here, and
    // it throws if the set contains a null.
    this.commonsSettings = ImmutableSet.copyOf(commonsSettings);
  }

  /**
   * The second set is part of the per-metric layout in Metrics; nothing reads it.
   */
  public BatcherSettings(boolean nested, Set<String> commonsSettings, Set<String> secondSettings) {
    this(nested, commonsSettings);
  }

  public boolean isNested() {
    return nested;
  }

  public ImmutableSet<String> getCommonsSettings() {
    return commonsSettings;
  }

}
