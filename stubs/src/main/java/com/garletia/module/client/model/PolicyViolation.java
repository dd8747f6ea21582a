// Stand-in for the API platform client (Mule 3 gateway): the policy that blocked a request.
package com.garletia.module.client.model;

import java.io.Serializable;

public class PolicyViolation implements Serializable {

  private final Integer policyId;
  private final String policyName;
  private final PolicyViolationOutcome outcome;

  private PolicyViolation(Integer policyId, String policyName, PolicyViolationOutcome outcome) {
    this.policyId = policyId;
    this.policyName = policyName;
    this.outcome = outcome;
  }

  public static PolicyViolation create(Integer policyId, String policyName, PolicyViolationOutcome outcome) {
    return new PolicyViolation(policyId, policyName, outcome);
  }

  public Integer getPolicyId() {
    return policyId;
  }

  public String getPolicyName() {
    return policyName;
  }

  public PolicyViolationOutcome getOutcome() {
    return outcome;
  }

  @Override
  public String toString() {
    return "PolicyViolation[" + policyId + ", " + policyName + ", " + outcome + "]";
  }
}
