// Stand-in for the Mule 3 runtime API: a listener could not be registered.
package org.mule.context.notification;

import org.mule.api.MuleException;

public class NotificationException extends MuleException {

  public NotificationException(String message) {
    super(message, null);
  }
}
