/*
 * Turns each Fact event into one MetricRecord line and hands it to a LogWriter. Dimensions become
 * tags, long metrics and then double metrics become values, and the event time becomes the record
 * time. Conversion and the write both happen synchronously inside consume, one write per event.
 */
package com.garletia.analytics.collector.log;

import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventConsumer;
import com.garletia.analytics.collector.pipeline.Fact;
import com.garletia.analytics.collector.util.Tuple;

import java.util.ArrayList;
import java.util.List;

import static com.garletia.analytics.collector.util.Tuple.tuple;

/**
 * Logs incoming {@link Fact} events in InfluxDB format without modification.
 */
public class FactLogger implements EventConsumer<Fact> {

  private LogWriter output;

  public FactLogger(LogWriter output) {
    this.output = output;
  }

  @Override
  public void consume(Event<Fact> event) {
    MetricRecord record = convert(event);
    output.write(record.toString());
  }

  /**
   * Long metrics go into the values list before double metrics, and the output line keeps that
   * order. A dimension whose value is null still gets a tuple here, but MetricRecord skips that
   * tuple when it prints the line.
   */
  private MetricRecord convert(Event<Fact> event) {
    Fact fact = event.getValue();
    List<Tuple<String, String>> tags = new ArrayList<Tuple<String, String>>();

    for (String dimension : fact.getDimensions()) {
      Tuple<String, String> tag = tuple(dimension, fact.getDimension(dimension));
      tags.add(tag);
    }

    List<Tuple<String, String>> values = new ArrayList<Tuple<String, String>>();
    for (String metric : fact.getLongMetrics()) {
      Tuple<String, String> tag = tuple(metric, Long.toString(fact.getLongMetric(metric)));
      values.add(tag);
    }
    for (String metric : fact.getDoubleMetrics()) {
      Tuple<String, String> tag = tuple(metric, Double.toString(fact.getDoubleMetric(metric)));
      values.add(tag);
    }
    // Passing the event time means the record falls back to the current clock only when that time
    // is negative.
    return MetricRecord.create(fact.getName(), tags, values, event.getTime());
  }

}
