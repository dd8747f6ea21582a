// Stand-in for the Mule 3 runtime API: a notification an application sends with its own action and payload.
package org.mule.context.notification;

import org.mule.api.context.notification.ServerNotification;

public class CustomNotification extends ServerNotification {

  public CustomNotification(Object message, int action) {
    super(message, action, null);
  }
}
