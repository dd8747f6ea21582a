/*
 * Adapts a LogWriter into a pipeline end step that writes each consumed event as one string,
 * synchronously on the calling thread.
 */
package com.garletia.analytics.collector.metrics;

import com.garletia.analytics.collector.log.LogWriter;
import com.garletia.analytics.collector.log.MetricRecord;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventConsumer;
import com.garletia.analytics.collector.pipeline.Fact;

/**
 * Writes each fact as one metric line (see MetricRecord) under the given metric name.
 */
public class LineFactLogger implements EventConsumer<Fact> {

  private final String metricName;
  private final LogWriter output;

  public LineFactLogger(String metricName, LogWriter output) {
    this.metricName = metricName;
    this.output = output;
  }

  @Override
  public void consume(Event<Fact> event) {
    // Every event this instance consumes gets the same metric name; conversion and formatting are
    // left to MetricRecord.
    output.write(MetricRecord.convert(metricName, event).toString());
  }
}
