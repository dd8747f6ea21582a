// Stand-in for the API gateway runtime (Mule 4): a policy violation recorded for a request.
package com.garletia.mule.runtime.gw.api.analytics;

import java.io.Serializable;

public class PolicyViolation implements Serializable {

  private final Integer policyId;
  private final String category;

  public PolicyViolation(Integer policyId, String category) {
    this.policyId = policyId;
    this.category = category;
  }

  public Integer getPolicyId() {
    return policyId;
  }

  public String getCategory() {
    return category;
  }

  @Override
  public String toString() {
    return "PolicyViolation[" + policyId + ", " + category + "]";
  }
}
