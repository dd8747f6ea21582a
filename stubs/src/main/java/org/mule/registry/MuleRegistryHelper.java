// Stand-in for the Mule 3 runtime API: an application's registry, holding its objects itself (its one underlying registry).
package org.mule.registry;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.api.registry.MuleRegistry;
import org.mule.api.registry.Registry;

public class MuleRegistryHelper implements MuleRegistry {

  private final Map<String, Object> objects = new ConcurrentHashMap<>();

  @Override
  public void registerObject(String key, Object value) {
    objects.put(key, value);
  }

  @Override
  public <T> Map<String, T> lookupByType(Class<T> type) {
    Map<String, T> result = new LinkedHashMap<>();
    objects.forEach((key, value) -> {
      if (type.isInstance(value)) {
        result.put(key, type.cast(value));
      }
    });
    return result;
  }

  public Collection<Registry> getRegistries() {
    return Collections.singletonList(this);
  }
}
