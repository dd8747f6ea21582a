package com.garletia.analytics.collector.metrics;

import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventMapper;
import com.garletia.analytics.collector.pipeline.Fact;

import java.util.Collection;
import java.util.Collections;

/**
 * Drops the facts of requests to the ping endpoint ("/ping", in any case), which health checks
 * call and which are not application traffic.
 */
public class PingEndpointFilter implements EventMapper<Fact, Fact> {

  static final String PING_ENDPOINT = "/ping";

  @Override
  public Collection<Event<Fact>> process(Event<Fact> event) {
    if (PING_ENDPOINT.equalsIgnoreCase(event.getValue().getDimension(Metrics.ENDPOINT_TAG))) {
      return Collections.emptyList();
    }
    return Collections.singleton(event);
  }
}
