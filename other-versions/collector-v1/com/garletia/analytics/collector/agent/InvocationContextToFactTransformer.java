/*
 * Maps each InvocationContext event to exactly one Fact, named by the constructor argument,
 * copying every non-null context field into a dimension with a fixed name. The resulting event
 * keeps the input event's time and carries the invocation id along, so later stages can relate it
 * to the same invocation.
 */
package com.garletia.analytics.collector.agent;

import com.garletia.analytics.collector.config.TagValues;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventMapper;
import com.garletia.analytics.collector.pipeline.Fact;

import java.util.Collection;
import java.util.Collections;

public class InvocationContextToFactTransformer implements EventMapper<InvocationContext, Fact> {
    private String factName;

    public InvocationContextToFactTransformer(String factName) {
        this.factName = factName;
    }

    @Override
    public Collection<Event<Fact>> process(Event<InvocationContext> event) {
        InvocationContext context = event.getValue();
        Fact result = new Fact(factName);

        String connector = context.getConnector();
        if (connector != null) {
            result.setDimension("endpoint_type", connector);
        }

        String flowName = context.getFlowName();
        if (flowName != null) {
            result.setDimension("flow_id", flowName);
        }

        String remoteIp = context.getRemoteHost();
        if (remoteIp != null) {
            result.setDimension("remote_host", remoteIp);
        }

        String remotePort = context.getRemotePort();
        if (remotePort != null) {
            result.setDimension("remote_port", remotePort);
        }

        String remotePath = context.getEndpoint();
        if (remotePath != null) {
            result.setDimension("endpoint", remotePath);
        }

        String protocol = context.getProtocol();
        if (protocol != null) {
            result.setDimension("protocol", protocol);
        }

        String clientId = context.getClientId();
        if (clientId != null) {
            result.setDimension("client_id", clientId);
        }

        InvocationContext.Action action = context.getAction();
        // PRE_INVOKE and a null action add no response_type. A post-invoke context gets OK on
        // success and FAILED on error, e.g. POST_INVOKE_ERROR yields response_type=FAILED.
        if (action == InvocationContext.Action.POST_INVOKE_SUCCESS ||
                action == InvocationContext.Action.POST_INVOKE_ERROR) {
            result.setDimension("response_type",
                    action == InvocationContext.Action.POST_INVOKE_SUCCESS ? TagValues.OK.name() : TagValues.FAILED.name());
        }

        String hostHeader = context.getHostHeader();
        if (hostHeader != null) {
            result.setDimension("host_header", hostHeader);
        }

        String sourceHeader = context.getSourceHash();
        if (sourceHeader != null) {
            result.setDimension("source_hash", sourceHeader);
        }

        // Collections.singleton returns an immutable one-element collection, so callers must not
        // add to it.
        return Collections.singleton(new Event<>(event.getTime(), result, context.getInvocationId()));
    }
}
