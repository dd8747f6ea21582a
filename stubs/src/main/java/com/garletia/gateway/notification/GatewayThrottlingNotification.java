// Stand-in for the API gateway runtime (Mule 3): a throttling policy started (110001) or ended (110002, 110004) holding back a
// request.
package com.garletia.gateway.notification;

import org.mule.api.MuleEvent;
import org.mule.context.notification.CustomNotification;

public class GatewayThrottlingNotification extends CustomNotification {

  private final MuleEvent muleEvent;
  private final Integer policyId;
  private final String policyName;

  public GatewayThrottlingNotification(MuleEvent muleEvent, int action, Integer policyId, String policyName) {
    super(muleEvent.getMessage(), action);
    this.muleEvent = muleEvent;
    this.policyId = policyId;
    this.policyName = policyName;
  }

  public MuleEvent getMuleEvent() {
    return muleEvent;
  }

  public Integer getPolicyId() {
    return policyId;
  }

  public String getPolicyName() {
    return policyName;
  }
}
