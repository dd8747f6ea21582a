// Stand-in for the API platform client (Mule 3 gateway): the outcome of a policy violation.
package com.garletia.module.client.model;

public enum PolicyViolationOutcome {
  VIOLATION
}
