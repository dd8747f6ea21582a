// Stand-in for the Mule 4 runtime API: a listener of CustomNotifications.
package org.mule.runtime.api.notification;

public interface CustomNotificationListener<T extends CustomNotification> extends NotificationListener<T> {
}
