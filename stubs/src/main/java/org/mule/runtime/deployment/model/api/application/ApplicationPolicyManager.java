// Stand-in for the Mule 4 runtime API: the policies applied to an application. This stand-in records the policies it is
// given, by id with their parameters; it does not apply them.
package org.mule.runtime.deployment.model.api.application;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApplicationPolicyManager {

  private final Map<String, Map<String, String>> policies = new ConcurrentHashMap<>();

  public void addPolicy(String policyId, Map<String, String> parameters) {
    policies.put(policyId, parameters);
  }

  public Map<String, Map<String, String>> getPolicies() {
    return policies;
  }
}
