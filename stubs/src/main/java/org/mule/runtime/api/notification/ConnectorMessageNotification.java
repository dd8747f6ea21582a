// Stand-in for the Mule 4 runtime API: a source received a message (801) or answered it (805) or failed (806).
package org.mule.runtime.api.notification;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.event.Event;

public class ConnectorMessageNotification extends EnrichedServerNotification {

  public ConnectorMessageNotification(Event event, Component component, int action) {
    super(event, component, action);
  }
}
