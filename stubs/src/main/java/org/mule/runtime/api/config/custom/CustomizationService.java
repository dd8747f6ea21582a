// Stand-in for the Mule 4 runtime API: where the runtime lets extensions add services to an artifact as it is created. This
// stand-in records them by name.
package org.mule.runtime.api.config.custom;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CustomizationService {

  private final Map<String, Object> services = new ConcurrentHashMap<>();

  public void registerCustomServiceImpl(String name, Object service) {
    services.put(name, service);
  }

  public Map<String, Object> getServices() {
    return services;
  }
}
