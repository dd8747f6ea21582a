// Stand-in for the Mule 4 runtime API: a map that keeps every value put under a key; get gives the last one.
package org.mule.runtime.api.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiMap<K, V> extends HashMap<K, V> {

  private final Map<K, List<V>> all = new HashMap<>();

  @Override
  public V put(K key, V value) {
    all.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    return super.put(key, value);
  }

  public List<V> getAll(K key) {
    return all.getOrDefault(key, new ArrayList<>());
  }
}
