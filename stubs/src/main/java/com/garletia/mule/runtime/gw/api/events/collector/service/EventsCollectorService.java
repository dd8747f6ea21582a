// Stand-in for the API gateway runtime (Mule 4): the service where the gateway's policies record the
// violations of each event, by event id.
package com.garletia.mule.runtime.gw.api.events.collector.service;

import com.garletia.mule.runtime.gw.api.analytics.PolicyViolation;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class EventsCollectorService {

  private final Map<String, PolicyViolation> violations = new ConcurrentHashMap<>();

  /** What a policy does when it rejects a request. */
  public void addPolicyViolation(String eventId, PolicyViolation violation) {
    violations.put(eventId, violation);
  }

  public Optional<PolicyViolation> getPolicyViolation(String eventId) {
    return Optional.ofNullable(violations.get(eventId));
  }

  public Optional<PolicyViolation> removePolicyViolation(String eventId) {
    return Optional.ofNullable(violations.remove(eventId));
  }

  /** No policy here keeps data besides the violation, so there is nothing to remove. */
  public void removeExtraViolationData(String eventId) {
  }
}
