// Stand-in for the API gateway runtime (Mule 4): the analytics event of one API request.
package com.garletia.mule.runtime.gw.api.analytics;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class AnalyticsHttpEvent implements Serializable {

  private final Map<String, Object> fields;
  private final PolicyViolation policyViolation;

  private AnalyticsHttpEvent(Map<String, Object> fields, PolicyViolation policyViolation) {
    this.fields = fields;
    this.policyViolation = policyViolation;
  }

  public static Builder builder() {
    return new Builder();
  }

  public PolicyViolation getPolicyViolation() {
    return policyViolation;
  }

  @Override
  public String toString() {
    return "AnalyticsHttpEvent" + fields + (policyViolation == null ? "" : " " + policyViolation);
  }

  public static class Builder {
    private final Map<String, Object> fields = new LinkedHashMap<>();
    private PolicyViolation policyViolation;

    private Builder with(String name, Object value) {
      fields.put(name, value);
      return this;
    }

    public Builder withEventId(String eventId) {
      return with("eventId", eventId);
    }

    public Builder withMuleAppName(String muleAppName) {
      return with("muleAppName", muleAppName);
    }

    public Builder withFlowName(String flowName) {
      return with("flowName", flowName);
    }

    public Builder withHostId(String hostId) {
      return with("hostId", hostId);
    }

    public Builder withOrgId(String orgId) {
      return with("orgId", orgId);
    }

    public Builder withApiId(Long apiId) {
      return with("apiId", apiId);
    }

    public Builder withApiVersionId(Long apiVersionId) {
      return with("apiVersionId", apiVersionId);
    }

    public Builder withApiName(String apiName) {
      return with("apiName", apiName);
    }

    public Builder withApiVersion(String apiVersion) {
      return with("apiVersion", apiVersion);
    }

    public Builder withInstanceName(String instanceName) {
      return with("instanceName", instanceName);
    }

    public Builder withVerb(String verb) {
      return with("verb", verb);
    }

    public Builder withPath(String path) {
      return with("path", path);
    }

    public Builder withUserAgent(String userAgent) {
      return with("userAgent", userAgent);
    }

    public Builder withClientIp(String clientIp) {
      return with("clientIp", clientIp);
    }

    public Builder withRequestBytes(int requestBytes) {
      return with("requestBytes", requestBytes);
    }

    public Builder withResponseBytes(int responseBytes) {
      return with("responseBytes", responseBytes);
    }

    public Builder withStatusCode(int statusCode) {
      return with("statusCode", statusCode);
    }

    public Builder withReceivedTs(String receivedTs) {
      return with("receivedTs", receivedTs);
    }

    public Builder withRepliedTs(String repliedTs) {
      return with("repliedTs", repliedTs);
    }

    public Builder withClientId(String clientId) {
      return with("clientId", clientId);
    }

    public Builder withApplicationName(String applicationName) {
      return with("applicationName", applicationName);
    }

    public Builder withRequestDisposition(RequestDisposition requestDisposition) {
      return with("requestDisposition", requestDisposition);
    }

    public Builder withPolicyViolation(PolicyViolation policyViolation) {
      this.policyViolation = policyViolation;
      return this;
    }

    public AnalyticsHttpEvent build() {
      return new AnalyticsHttpEvent(new LinkedHashMap<>(fields), policyViolation);
    }
  }
}
