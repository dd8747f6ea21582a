/*
 * Turns an invocation context into a new fact. Each non-null context field becomes one dimension
 * with a snake_case key, and the base path becomes a fact attribute instead. The single output
 * event keeps the input's time and carries the context's invocation id, so later mappers such as
 * CountryMapper and EnvironmentProvider work on a fresh fact.
 */
package com.garletia.analytics.collector.metrics;

import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventMapper;
import com.garletia.analytics.collector.pipeline.Fact;

import java.util.Collection;
import java.util.Collections;

public class InvocationContextToFactTransformer implements EventMapper<InvocationContext, Fact> {

  @Override
  public Collection<Event<Fact>> process(Event<InvocationContext> event) {
    final InvocationContext context = event.getValue();
    final Fact result = new Fact();

    // The key names differ from the field names: connector becomes endpoint_type and flowName
    // becomes flow_id.
    final String connector = context.getConnector();
    if (connector != null) {
      result.setDimension("endpoint_type", connector);
    }

    final String flowName = context.getFlowName();
    if (flowName != null) {
      result.setDimension("flow_id", flowName);
    }

    final String remoteHost = context.getRemoteHost();
    if (remoteHost != null) {
      result.setDimension("remote_host", remoteHost);
    }

    final String remotePort = context.getRemotePort();
    if (remotePort != null) {
      result.setDimension("remote_port", remotePort);
    }

    final String endpoint = context.getEndpoint();
    if (endpoint != null) {
      result.setDimension("endpoint", endpoint);
    }

    final String protocol = context.getProtocol();
    if (protocol != null) {
      result.setDimension("protocol", protocol);
    }

    final String operation = context.getOperation();
    if (operation != null) {
      result.setDimension("operation", operation);
    }

    final String clientId = context.getClientId();
    if (clientId != null) {
      result.setDimension("client_id", clientId);
    }

    final InvocationContext.Action action = context.getAction();
    // For example, POST_INVOKE_ERROR sets response_type to "FAILED", while PRE_INVOKE or a null
    // action leaves the dimension out.
    if (action == InvocationContext.Action.POST_INVOKE_SUCCESS || action == InvocationContext.Action.POST_INVOKE_ERROR) {
      result.setDimension("response_type",
          action == InvocationContext.Action.POST_INVOKE_SUCCESS ? TagValues.OK.name() : TagValues.FAILED.name());
    }

    final String hostHeader = context.getHostHeader();
    if (hostHeader != null) {
      result.setDimension("host_header", hostHeader);
    }

    String sourceHash = context.getSourceHash();
    if (sourceHash != null) {
      result.setDimension("source_hash", sourceHash);
    }

    // As an attribute rather than a dimension, the base path is not emitted as a tag by
    // MetricRecord.convert, which reads only dimensions and metrics.
    final String basePath = context.getBasePath();
    if (basePath != null) {
      result.setAttribute(Fact.Attribute.BASE_PATH, basePath);
    }

    // The invocation id may be null when it was never set on the context.
    return Collections.singleton(new Event<>(event.getTime(), result, context.getInvocationId()));
  }
}
