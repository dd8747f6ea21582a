// Stand-in for the API gateway runtime (Mule 4): a policy rejected the request of an event.
package com.garletia.mule.runtime.gw.api.notification;

import com.garletia.mule.runtime.gw.api.analytics.PolicyViolation;

import org.mule.runtime.api.notification.Notification;

public class PolicyViolationNotification implements Notification {

  private final String eventId;
  private final PolicyViolation policyViolation;

  public PolicyViolationNotification(String eventId, PolicyViolation policyViolation) {
    this.eventId = eventId;
    this.policyViolation = policyViolation;
  }

  public String getEventId() {
    return eventId;
  }

  public PolicyViolation getPolicyViolation() {
    return policyViolation;
  }
}
