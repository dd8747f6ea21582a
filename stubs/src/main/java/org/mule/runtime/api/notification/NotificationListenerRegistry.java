// Stand-in for the Mule 4 runtime API: an application's notification listeners. A notification goes to each listener whose
// onNotification takes the notification's type.
package org.mule.runtime.api.notification;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NotificationListenerRegistry {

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

  /**
   * Listeners are matched only by the parameter type of onNotification; the Mule runtime also
   * checks which notification types are enabled for a listener's interface.
   */
  public void fireNotification(Notification notification) {
    for (NotificationListener<?> listener : listeners) {
      for (Method method : listener.getClass().getMethods()) {
        if (method.getName().equals("onNotification") && !method.isBridge() && method.getParameterCount() == 1
            && method.getParameterTypes()[0].isInstance(notification)) {
          try {
            method.setAccessible(true);
            method.invoke(listener, notification);
          } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("listener failed: " + listener, e);
          }
        }
      }
    }
  }
}
