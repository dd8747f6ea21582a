// Stand-in for the Mule 4 runtime API: a notification an application sends with its own action and payload.
package org.mule.runtime.api.notification;

public class CustomNotification implements Notification {

  private final Object source;
  private final IntegerAction action;

  public CustomNotification(Object source, int action) {
    this.source = source;
    this.action = new IntegerAction(action);
  }

  public Object getSource() {
    return source;
  }

  public IntegerAction getAction() {
    return action;
  }
}
