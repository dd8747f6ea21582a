// Stand-in for the Mule 4 runtime API: an application's notification listeners. A notification goes to the listeners whose
// listener interface is for its type.
package org.mule.runtime.api.notification;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class NotificationListenerRegistry {

  private static final Map<Class<?>, Class<?>> NOTIFICATION_TYPES = Map.of(
      ConnectorMessageNotificationListener.class, ConnectorMessageNotification.class,
      MessageProcessorNotificationListener.class, MessageProcessorNotification.class,
      ExtensionNotificationListener.class, ExtensionNotification.class,
      CustomNotificationListener.class, CustomNotification.class);

  private final List<NotificationListener<?>> listeners = new CopyOnWriteArrayList<>();

  public void registerListener(NotificationListener<?> listener) {
    listeners.add(listener);
  }

  public void unregisterListener(NotificationListener<?> listener) {
    listeners.remove(listener);
  }

  public List<NotificationListener<?>> getListeners() {
    return listeners;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public void fireNotification(Notification notification) {
    for (NotificationListener listener : listeners) {
      for (Map.Entry<Class<?>, Class<?>> type : NOTIFICATION_TYPES.entrySet()) {
        if (type.getKey().isInstance(listener) && type.getValue().isInstance(notification)) {
          listener.onNotification(notification);
        }
      }
    }
  }
}
