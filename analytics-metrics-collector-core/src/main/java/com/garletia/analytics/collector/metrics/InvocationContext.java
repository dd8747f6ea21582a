/*
 * Mutable description of one flow invocation at a given stage. Its fields are filled through
 * setters and all start out null or false. InvocationContextToFactTransformer reads it, copying
 * each non-null field into a fact dimension and the base path into a fact attribute.
 */
package com.garletia.analytics.collector.metrics;

import javax.annotation.Nullable;

public class InvocationContext {

  /**
   * Only the two POST actions produce a response_type dimension, which is OK for success and
   * FAILED for error. PRE_INVOKE, like a null action, adds none.
   */
  public enum Action {
    PRE_INVOKE,
    POST_INVOKE_SUCCESS,
    POST_INVOKE_ERROR
  }

  @Nullable
  private Action action;
  /**
   * Becomes the third argument of the event the transformer emits. It may be null.
   */
  @Nullable
  private String invocationId;
  @Nullable
  private String flowName;
  @Nullable
  private String connector;
  /**
   * Copied to the remote_host dimension, which CountryMapper later turns into a geohash.
   */
  @Nullable
  private String remoteHost;
  /**
   * Kept as text, just as it is copied into the remote_port dimension.
   */
  @Nullable
  private String remotePort;
  @Nullable
  private String protocol;

  @Nullable
  private String clientId;

  @Nullable
  private String endpoint;
  @Nullable
  private String operation;

  @Nullable
  private String hostHeader;

  @Nullable
  private String sourceHash;

  @Nullable
  private String basePath;

  private boolean apiGatewayInvolved;


  @Nullable
  public String getConnector() {
    return connector;
  }

  @Nullable
  public Action getAction() {
    return action;
  }

  @Nullable
  public String getInvocationId() {
    return invocationId;
  }

  @Nullable
  public String getFlowName() {
    return flowName;
  }

  @Nullable
  public String getClientId() {
    return clientId;
  }

  @Nullable
  public String getRemoteHost() {
    return remoteHost;
  }

  @Nullable
  public String getRemotePort() {
    return remotePort;
  }

  @Nullable
  public String getProtocol() {
    return protocol;
  }

  @Nullable
  public String getEndpoint() {
    return endpoint;
  }

  @Nullable
  public String getHostHeader() {
    return hostHeader;
  }

  @Nullable
  public String getSourceHash() {
    return sourceHash;
  }

  public void setAction(Action action) {
    this.action = action;
  }

  public void setInvocationId(@Nullable String invocationId) {
    this.invocationId = invocationId;
  }

  public void setFlowName(String flowName) {
    this.flowName = flowName;
  }

  public void setConnector(String connector) {
    this.connector = connector;
  }

  public void setRemoteHost(@Nullable String remoteHost) {
    this.remoteHost = remoteHost;
  }

  public void setRemotePort(@Nullable String remotePort) {
    this.remotePort = remotePort;
  }

  public void setProtocol(@Nullable String protocol) {
    this.protocol = protocol;
  }

  public void setClientId(@Nullable String clientId) {
    this.clientId = clientId;
  }

  public void setEndpoint(@Nullable String endpoint) {
    this.endpoint = endpoint;
  }

  public void setHostHeader(@Nullable String host) {
    this.hostHeader = host;
  }

  public void setSourceHash(@Nullable String sourceHeader) {
    this.sourceHash = sourceHeader;
  }

  /**
   * The fixed part of the path the request's listener serves, e.g. "/api".
   */
  @Nullable
  public String getBasePath() {
    return basePath;
  }

  public void setBasePath(@Nullable String basePath) {
    this.basePath = basePath;
  }

  /**
   * True when the API gateway handled the request.
   */
  public void setApiGatewayInvolved(boolean apiGatewayInvolved) {
    this.apiGatewayInvolved = apiGatewayInvolved;
  }

  @Nullable
  public String getOperation() {
    return operation;
  }

  public void setOperation(@Nullable String operation) {
    this.operation = operation;
  }

  /**
   * Includes the action and most string fields for logging.
   */
  @Override
  public String toString() {
    return "InvocationContext [action=" + action + ", invocationId=" + invocationId + ", flowName=" + flowName
        + ", connector=" + connector + ", remoteHost=" + remoteHost + ", remotePort=" + remotePort + ", protocol="
        + protocol + ", clientId=" + clientId + ", endpoint=" + endpoint + ", operation=" + operation + ", hostHeader=" + hostHeader + ", sourceHash=" + sourceHash + "]";
  }

}
