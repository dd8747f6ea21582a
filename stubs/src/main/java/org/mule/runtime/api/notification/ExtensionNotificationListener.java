// Stand-in for the Mule 4 runtime API: a listener of ExtensionNotifications.
package org.mule.runtime.api.notification;

public interface ExtensionNotificationListener extends NotificationListener<ExtensionNotification> {
}
