// Stand-in for the Mule 4 runtime API: a component of a flow is about to process an event (1601) or has (1602).
package org.mule.runtime.api.notification;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.event.Event;

public class MessageProcessorNotification extends EnrichedServerNotification {

  public static final int MESSAGE_PROCESSOR_PRE_INVOKE = 1601;
  public static final int MESSAGE_PROCESSOR_POST_INVOKE = 1602;

  private final Exception exception;

  public MessageProcessorNotification(Event event, Component component, int action, Exception exception) {
    super(event, component, action);
    this.exception = exception;
  }

  /** Null when the component succeeded. */
  public Exception getException() {
    return exception;
  }
}
