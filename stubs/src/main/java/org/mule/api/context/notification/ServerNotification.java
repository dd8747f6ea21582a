// Stand-in for the Mule 3 runtime API: a notification the runtime sends to the listeners registered for its type.
package org.mule.api.context.notification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServerNotification {

  private static final Map<Integer, String> ACTION_NAMES = new ConcurrentHashMap<>();

  private final Object source;
  private final int action;
  private final String resourceIdentifier;
  private final long timestamp = System.currentTimeMillis();

  public ServerNotification(Object source, int action, String resourceIdentifier) {
    this.source = source;
    this.action = action;
    this.resourceIdentifier = resourceIdentifier;
  }

  protected static void registerAction(String name, int action) {
    ACTION_NAMES.put(action, name);
  }

  /** The name a notification type registered for the action, or "action N". */
  public static String getActionName(int action) {
    return ACTION_NAMES.getOrDefault(action, "action " + action);
  }

  public Object getSource() {
    return source;
  }

  public int getAction() {
    return action;
  }

  public String getResourceIdentifier() {
    return resourceIdentifier;
  }

  public long getTimestamp() {
    return timestamp;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + getActionName(action) + ", " + resourceIdentifier + "]";
  }
}
