// Stand-in for the Mule 3 runtime API: a listener of the notifications applications send themselves.
package org.mule.api.context.notification;

public interface CustomNotificationListener<T extends ServerNotification> extends ServerNotificationListener<ServerNotification> {
}
