// Stand-in for the Mule 3 runtime API: a listener of notifications.
package org.mule.api.context.notification;

public interface ServerNotificationListener<T extends ServerNotification> {

  void onNotification(T notification);
}
