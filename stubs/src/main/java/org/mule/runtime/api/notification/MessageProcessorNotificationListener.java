// Stand-in for the Mule 4 runtime API: a listener of MessageProcessorNotifications.
package org.mule.runtime.api.notification;

public interface MessageProcessorNotificationListener<T extends MessageProcessorNotification> extends NotificationListener<T> {
}
