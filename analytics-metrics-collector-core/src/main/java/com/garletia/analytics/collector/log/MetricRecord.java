/*
 * Holds one metric as a name, ordered tag pairs, ordered value pairs and an optional time, and
 * formats it as a single text line. convert builds one from a pipeline event, taking tags from the
 * fact's dimensions and values from its long and double metrics. For example, name "http", tag
 * a=1, value count=3 and time 5 format as "http,a=1 count=3 5", provided Strings.normalize returns
 * those parts unchanged.
 */
package com.garletia.analytics.collector.log;

import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.Fact;
import com.garletia.analytics.collector.util.Strings;
import com.garletia.analytics.collector.util.Tuple;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;

public class MetricRecord {

  /**
   * -1 marks the time as unset. toString then stamps the current clock at the moment it formats,
   * so two calls can print different times.
   */
  private long time = -1L;
  private final String name;
  private final List<Tuple<String, String>> tags = new ArrayList<>();
  private final List<Tuple<String, String>> values = new ArrayList<>();
  private static final String SEPARATOR = ",";
  private static final String EQ = "=";

  MetricRecord(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    final StringBuilder line = new StringBuilder();
    line.append(name);
    // The comma joins the tags straight onto the name. The values follow after a space, and each
    // section is left out when its list is empty.
    if (!tags.isEmpty()) {
      line.append(SEPARATOR);
      dumpList(line, tags);
    }
    if (!values.isEmpty()) {
      line.append(" ");
      dumpList(line, values);
    }
    line.append(" ").append(time >= 0 ? time : System.currentTimeMillis());
    return line.toString();
  }

  private void dumpList(StringBuilder line, List<Tuple<String, String>> list) {
    for (int i = 0; i < list.size(); i++) {
      final Tuple<String, String> tuple = list.get(i);
      line.append(Strings.normalize(tuple.first())).append(EQ).append(Strings.normalize(tuple.second()));
      if (i < list.size() - 1) line.append(SEPARATOR);
    }
  }

  public String getName() {
    return name;
  }

  /**
   * Returns the live list, so changes made by callers show up in later toString output.
   */
  public List<Tuple<String, String>> getTags() {
    return tags;
  }

  public List<Tuple<String, String>> getValues() {
    return values;
  }

  /**
   * Negative when unset.
   */
  public long getTime() {
    return time;
  }

  public static MetricRecord create(String name, List<Tuple<String, String>> tags,
                                    List<Tuple<String, String>> values) {
    final MetricRecord metricRecord = new MetricRecord(name);
    metricRecord.tags.addAll(tags);
    metricRecord.values.addAll(values);
    return metricRecord;
  }

  public static MetricRecord create(String name, List<Tuple<String, String>> tags,
                                    List<Tuple<String, String>> values, long time) {
    final MetricRecord metricRecord = create(name, tags, values);
    metricRecord.time = time;
    return metricRecord;
  }

  /**
   * Tags follow the dimension map's iteration order. All long metrics come before all double
   * metrics, and a metric with a null value is written as 0 or 0.0 rather than skipped.
   */
  public static MetricRecord convert(String metricType, Event<Fact> event) {
    final Fact fact = event.getValue();

    final List<Tuple<String, String>> tags = new ArrayList<>();
    for (Map.Entry<String, String> entry : fact.getDimensionMap().entrySet()) {
      tags.add(Tuple.tuple(entry.getKey(), entry.getValue()));
    }

    final List<Tuple<String, String>> values = new ArrayList<>();

    for (String metric : fact.getLongMetrics()) {
      final Tuple<String, String> tag = Tuple.tuple(metric,
          Long.toString(ObjectUtils.defaultIfNull(fact.getLongMetric(metric), 0L)));
      values.add(tag);
    }

    for (String metric : fact.getDoubleMetrics()) {
      final Tuple<String, String> tag = Tuple.tuple(metric,
          Double.toString(ObjectUtils.defaultIfNull(fact.getDoubleMetric(metric), 0d)));
      values.add(tag);
    }

    return create(metricType, tags, values, event.getTime());
  }
}
