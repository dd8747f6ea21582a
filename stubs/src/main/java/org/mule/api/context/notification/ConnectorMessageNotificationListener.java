// Stand-in for the Mule 3 runtime API: a listener of the messages connectors receive and send.
package org.mule.api.context.notification;

import org.mule.context.notification.ConnectorMessageNotification;

public interface ConnectorMessageNotificationListener<T extends ConnectorMessageNotification> extends ServerNotificationListener<T> {
}
