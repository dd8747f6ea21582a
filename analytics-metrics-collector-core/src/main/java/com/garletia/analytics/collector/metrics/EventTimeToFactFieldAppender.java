/*
 * Copies the event's time into the fact as the long metric "_time", overwriting any earlier value
 * and mutating the fact in place. MetricRecord.convert then emits it as a value next to the
 * record's own timestamp.
 */
package com.garletia.analytics.collector.metrics;

import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventMapper;
import com.garletia.analytics.collector.pipeline.Fact;

import java.util.Collection;
import java.util.Collections;

public class EventTimeToFactFieldAppender implements EventMapper<Fact, Fact> {

  @Override
  public Collection<Event<Fact>> process(Event<Fact> event) {
    final Fact fact = event.getValue();
    fact.setLongMetric("_time", event.getTime());
    return Collections.singleton(event);
  }
}
