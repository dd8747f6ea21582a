// Stand-in for the Mule 4 runtime API: a notification about a component processing an event.
package org.mule.runtime.api.notification;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.event.Event;

public class EnrichedServerNotification implements Notification {

  private final Event event;
  private final Component component;
  private final IntegerAction action;
  private final long timestamp = System.currentTimeMillis();

  public EnrichedServerNotification(Event event, Component component, int action) {
    this.event = event;
    this.component = component;
    this.action = new IntegerAction(action);
  }

  public Event getEvent() {
    return event;
  }

  public Component getComponent() {
    return component;
  }

  public IntegerAction getAction() {
    return action;
  }

  /** The flow the component is in. */
  public String getResourceIdentifier() {
    return component.getLocation().getRootContainerName();
  }

  public long getTimestamp() {
    return timestamp;
  }
}
