// Stand-in for the Mule 4 runtime API: a listener of ConnectorMessageNotifications.
package org.mule.runtime.api.notification;

public interface ConnectorMessageNotificationListener<T extends ConnectorMessageNotification> extends NotificationListener<T> {
}
