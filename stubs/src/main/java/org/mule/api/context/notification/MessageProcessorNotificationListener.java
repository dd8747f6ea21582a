// Stand-in for the Mule 3 runtime API: a listener of the steps of flows.
package org.mule.api.context.notification;

import org.mule.context.notification.MessageProcessorNotification;

public interface MessageProcessorNotificationListener<T extends MessageProcessorNotification> extends ServerNotificationListener<T> {
}
