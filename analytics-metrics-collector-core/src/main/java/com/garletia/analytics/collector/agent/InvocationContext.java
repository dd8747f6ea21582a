/*
 * Mutable holder for what is known about one invocation of a Mule flow, filled in through its
 * setters and read back through its getters. The action records whether the snapshot was taken
 * before the invocation, or after it succeeded or failed. Every other field is an optional string
 * that stays null until set. InvocationContextToFactTransformer copies only the non-null fields
 * into fact dimensions, so leaving a field unset drops that dimension from the fact.
 */
package com.garletia.analytics.collector.agent;

/**
 * Holds the contextual information about particular invocation in Mule flow.
 */
public class InvocationContext {
    /**
     * Phase of the invocation. Only the two POST_INVOKE values lead to a response_type dimension,
     * OK or FAILED, when the context is turned into a fact.
     */
    public enum Action {
        PRE_INVOKE,
        POST_INVOKE_SUCCESS,
        POST_INVOKE_ERROR
    }

    /**
     * The fields are protected, so subclasses and classes in this package can fill them directly
     * without the setters.
     */
    protected Action action;
    protected String invocationId;
    protected String flowName;
    protected String connector;
    protected String remoteHost;
    protected String remotePort;
    protected String protocol;
    protected String clientId;
    protected String endpoint;
    protected String hostHeader;
    protected String sourceHash;

    public String getConnector() {
        return connector;
    }

    public Action getAction() {
        return action;
    }

    public String getInvocationId() {
        return invocationId;
    }

    public String getFlowName() {
        return flowName;
    }

    public String getClientId() {
        return clientId;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public String getRemotePort() {
        return remotePort;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getHostHeader() {
        return hostHeader;
    }

    public String getSourceHash() {
        return sourceHash;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public void setInvocationId(String invocationId) {
        this.invocationId = invocationId;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public void setConnector(String connector) {
        this.connector = connector;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public void setRemotePort(String remotePort) {
        this.remotePort = remotePort;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setHostHeader(String host) {
        this.hostHeader = host;
    }

    /**
     * The argument is stored as-is in sourceHash; nothing here computes a hash.
     */
    public void setSourceHash(String sourceHeader) {
        this.sourceHash = sourceHeader;
    }

    @Override
    public String toString() {
        // Prints invocationId under the label messageId, and null fields appear as the text null.
        return "InvocationContext[action=" + action + ", messageId=" + invocationId +
                ", flowName=" + flowName + ", connector=" + connector + ", remoteHost=" + remoteHost +
                ", remotePort=" + remotePort + ", endpoint=" + endpoint + ", protocol=" + protocol +
                ", clientId=" + clientId + ", hostHeader=" + hostHeader + ", sourceHash=" + sourceHash +
                "]";
    }
}
