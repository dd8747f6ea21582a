// Stand-in for the Mule 3 runtime API: keeps an application's notification listeners and delivers each notification
// to those implementing an interface mapped to its type. Out of the box, processor and custom notifications are
// mapped; connector message notifications only once a listener interface is mapped to them.
package org.mule.context.notification;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mule.api.context.notification.CustomNotificationListener;
import org.mule.api.context.notification.MessageProcessorNotificationListener;
import org.mule.api.context.notification.ServerNotification;
import org.mule.api.context.notification.ServerNotificationListener;

public class ServerNotificationManager {

  private final Map<Class<? extends ServerNotificationListener>, Set<Class<? extends ServerNotification>>> interfaceToTypes =
      new ConcurrentHashMap<>();
  private final List<ServerNotificationListener<?>> listeners = new CopyOnWriteArrayList<>();

  public ServerNotificationManager() {
    addInterfaceToType(MessageProcessorNotificationListener.class, MessageProcessorNotification.class);
    addInterfaceToType(CustomNotificationListener.class, CustomNotification.class);
  }

  public Map<Class<? extends ServerNotificationListener>, Set<Class<? extends ServerNotification>>> getInterfaceToTypes() {
    return interfaceToTypes;
  }

  public void addInterfaceToType(Class<? extends ServerNotificationListener> iface, Class<? extends ServerNotification> type) {
    interfaceToTypes.computeIfAbsent(iface, k -> new HashSet<>()).add(type);
  }

  public void addListener(ServerNotificationListener<?> listener) {
    listeners.add(listener);
  }

  public void removeListener(ServerNotificationListener<?> listener) {
    listeners.remove(listener);
  }

  public List<ServerNotificationListener<?>> getListeners() {
    return listeners;
  }

  /**
   * Matching listeners run at once on the calling thread, in registration order, and an exception
   * from one stops the rest; the Mule 3 manager can instead queue a notification for a worker
   * thread to deliver later.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void fireNotification(ServerNotification notification) {
    for (ServerNotificationListener listener : listeners) {
      if (isDelivered(listener, notification)) {
        listener.onNotification(notification);
      }
    }
  }

  private boolean isDelivered(ServerNotificationListener<?> listener, ServerNotification notification) {
    for (Map.Entry<Class<? extends ServerNotificationListener>, Set<Class<? extends ServerNotification>>> entry
        : interfaceToTypes.entrySet()) {
      if (entry.getKey().isInstance(listener)) {
        for (Class<? extends ServerNotification> type : entry.getValue()) {
          if (type.isInstance(notification)) {
            return true;
          }
        }
      }
    }
    return false;
  }
}
