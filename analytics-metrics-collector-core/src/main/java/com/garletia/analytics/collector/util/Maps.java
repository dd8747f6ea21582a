package com.garletia.analytics.collector.util;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Map helpers that treat null as absent.
 */
public final class Maps {

  private Maps() {
  }

  public static <K, V> Map<K, V> emptyIfNull(@Nullable Map<K, V> map) {
    return map == null ? Collections.<K, V>emptyMap() : map;
  }

  /**
   * A null value leaves the map unchanged.
   */
  public static <K, V> void putNonNull(Map<K, V> map, K key, @Nullable V value) {
    if (value != null) {
      map.put(key, value);
    }
  }
}
