// Stand-in for the API platform client (Mule 3 gateway): the analytics event of one API request.
package com.garletia.module.client.model;

import java.io.Serializable;

public class HttpEvent implements Serializable {

  String eventId;
  String orgId;
  Long apiId;
  Long apiVersionId;
  String apiName;
  String apiVersion;
  String userAgent;
  String path;
  String verb;
  String clientIp;
  String receivedTs;
  int requestBytes;
  private String repliedTs;
  private int statusCode;
  private int responseBytes;
  private String clientId;
  private String applicationName;
  private RequestDisposition requestDisposition;
  private PolicyViolation policyViolation;

  public Long getApiId() {
    return apiId;
  }

  public Long getApiVersionId() {
    return apiVersionId;
  }

  public String getApiName() {
    return apiName;
  }

  public String getApiVersion() {
    return apiVersion;
  }

  public String getUserAgent() {
    return userAgent;
  }

  public String getPath() {
    return path;
  }

  public String getVerb() {
    return verb;
  }

  public String getClientIp() {
    return clientIp;
  }

  public String getReceivedTs() {
    return receivedTs;
  }

  public int getRequestBytes() {
    return requestBytes;
  }

  public String getRepliedTs() {
    return repliedTs;
  }

  public void setRepliedTs(String repliedTs) {
    this.repliedTs = repliedTs;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public void setStatusCode(int statusCode) {
    this.statusCode = statusCode;
  }

  public int getResponseBytes() {
    return responseBytes;
  }

  public void setResponseBytes(int responseBytes) {
    this.responseBytes = responseBytes;
  }

  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public String getApplicationName() {
    return applicationName;
  }

  public void setApplicationName(String applicationName) {
    this.applicationName = applicationName;
  }

  public RequestDisposition getRequestDisposition() {
    return requestDisposition;
  }

  public void setRequestDisposition(RequestDisposition requestDisposition) {
    this.requestDisposition = requestDisposition;
  }

  public PolicyViolation getPolicyViolation() {
    return policyViolation;
  }

  public void setPolicyViolation(PolicyViolation policyViolation) {
    this.policyViolation = policyViolation;
  }

  @Override
  public String toString() {
    return "HttpEvent[eventId=" + eventId + ", api=" + apiId + "/" + apiVersionId + ", " + verb + " " + path
        + ", status=" + statusCode + ", disposition=" + requestDisposition + ", violation=" + policyViolation
        + ", client=" + clientId + ", clientIp=" + clientIp + ", received=" + receivedTs + ", replied=" + repliedTs + "]";
  }
}
