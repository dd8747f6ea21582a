// Stand-in for the Mule 4 runtime API: a listener of notifications.
package org.mule.runtime.api.notification;

public interface NotificationListener<T extends Notification> {

  void onNotification(T notification);
}
