// Stand-in for the Mule 4 runtime API: a notification an extension (e.g. HTTP) sends about its operation, with its data.
package org.mule.runtime.api.notification;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.event.Event;
import org.mule.runtime.api.metadata.TypedValue;

public class ExtensionNotification implements Notification {

  private final Event event;
  private final Component component;
  private final Notification.Action action;
  private final TypedValue<?> data;

  public ExtensionNotification(Event event, Component component, Notification.Action action, TypedValue<?> data) {
    this.event = event;
    this.component = component;
    this.action = action;
    this.data = data;
  }

  public Event getEvent() {
    return event;
  }

  public Component getComponent() {
    return component;
  }

  public Notification.Action getAction() {
    return action;
  }

  public TypedValue<?> getData() {
    return data;
  }
}
