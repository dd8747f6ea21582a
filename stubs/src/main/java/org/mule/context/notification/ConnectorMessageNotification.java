// Stand-in for the Mule 3 runtime API: a connector received (801), sent (804), answered (805) or failed (806) a message.
package org.mule.context.notification;

import org.mule.api.MuleMessage;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.context.notification.ServerNotification;

/**
 * Registers no action names, so toString shows "action 801"; Mule 3's class registers a name for
 * each of its actions.
 */
public class ConnectorMessageNotification extends ServerNotification {

  private final FlowConstruct flowConstruct;
  private final String endpoint;

  public ConnectorMessageNotification(MuleMessage message, FlowConstruct flowConstruct, String endpoint, int action) {
    super(message, action, flowConstruct.getName());
    this.flowConstruct = flowConstruct;
    this.endpoint = endpoint;
  }

  @Override
  public MuleMessage getSource() {
    return (MuleMessage) super.getSource();
  }

  public FlowConstruct getFlowConstruct() {
    return flowConstruct;
  }

  public String getEndpoint() {
    return endpoint;
  }
}
