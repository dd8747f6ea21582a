// Stand-in for the Mule 4 runtime API: an action given by its number, e.g. 801.
package org.mule.runtime.api.notification;

public final class IntegerAction implements Notification.Action {

  private final int actionId;

  public IntegerAction(int actionId) {
    this.actionId = actionId;
  }

  public int getActionId() {
    return actionId;
  }

  @Override
  public String getIdentifier() {
    return String.valueOf(actionId);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof IntegerAction && ((IntegerAction) o).actionId == actionId;
  }

  @Override
  public int hashCode() {
    return actionId;
  }
}
