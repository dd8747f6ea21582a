// Stand-in for the Mule 4 runtime API: which listener interfaces are enabled for which notification types; this stand-in
// records the mapping.
package org.mule.runtime.core.api.context.notification;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ServerNotificationManager {

  private final Map<Class<?>, Set<Class<?>>> interfaceToTypes = new ConcurrentHashMap<>();

  public Map<Class<?>, Set<Class<?>>> getInterfaceToTypes() {
    return interfaceToTypes;
  }

  public void addInterfaceToType(Class<?> iface, Class<?> type) {
    interfaceToTypes.computeIfAbsent(iface, k -> new HashSet<>()).add(type);
  }
}
