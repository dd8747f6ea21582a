package com.garletia.analytics.collector.log;

import com.garletia.analytics.collector.util.Strings;
import com.garletia.analytics.collector.util.Tuple;

import java.util.ArrayList;
import java.util.List;

/**
 * A MetricRecord reflects three elements:
 * <ol>
 * <li>A metric name</li>
 * <li>Zero or more tags (name/value pairs) that identify the metric and that categorize the metric</li>
 * <li>Zero or more values (name/value pairs) associated with the tags</li>
 * </ol>
 * For example: a metric name "page_views", a tag "page=home" (for example, the home page), and one value pair, a
 * "views=6" (for example, a 6 viewings of the page). To this, there can be added a value representing the time (in
 * milliseconds since the Unix epoch, January 1, 1970) when the viewings occurred.
 * <p/>
 * This representation is based in InfluxDB format, in summary:
 *
 * <pre>
 * MR ::=  &lt;name&gt; ',' &lt;tags&gt; ' ' &lt;values&gt; ' ' &lt;time&gt; 
 * </pre>
 * <p/>
 * Note that if the time is not set, the current System time will be used. Tags or values lists can have one or
 * more entries. The following is a valid measurement with no tags:
 * 
 * <pre>
 * weather hum=0.95 1439587925
 * </pre>
 */
public class MetricRecord {

  /**
   * -1 means unset, and toString then stamps the current time on each call, so printing twice can
   * give two different times.
   */
  private long time = -1;

  private String name;
  /**
   * Never null. Entries are added only through create.
   */
  private List<Tuple<String, String>> tags = new ArrayList<Tuple<String, String>>();
  private List<Tuple<String, String>> values = new ArrayList<Tuple<String, String>>();

  private static final String SEPARATOR = ",";
  private static final String EQ = "=";

  /**
   * Package-private; outside code builds records through create.
   */
  MetricRecord(String name) {
    this.name = name;
  }

  /**
   * Converts the MetricRecord to the line format described in {@link MetricRecord}.
   */
  @Override
  public String toString() {
    StringBuilder line = new StringBuilder();

    line.append(name);
    // Emptiness is checked before null entries are skipped, so a list of only null pairs still
    // adds its separator. For example, name m with tag (k, null) at time 5 prints "m, 5".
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
    boolean first = true;
    for (int i = 0; i < list.size(); i++) {
      Tuple<String, String> tuple = list.get(i);
      // A pair with a null name or value is dropped whole. The comma depends on first rather than
      // the index, so skipped pairs never leave a double comma.
      if (tuple.first() == null || tuple.second() == null)
        continue;
      if (!first)
        line.append(SEPARATOR);
      line.append(Strings.normalize(tuple.first())).append(EQ).append(Strings.normalize(tuple.second()));
      first = false;
    }
  }

  /**
   * Entries are copied into the record's own lists, so later changes to the passed lists do not
   * show, but the tuples are shared. A null list throws NullPointerException. Time stays -1.
   */
  public static MetricRecord create(String name, List<Tuple<String, String>> tags, List<Tuple<String, String>> values) {
    MetricRecord metricRecord = new MetricRecord(name);
    metricRecord.tags.addAll(tags);
    metricRecord.values.addAll(values);
    return metricRecord;
  }

  public static MetricRecord create(String name, List<Tuple<String, String>> tags,
      List<Tuple<String, String>> values, long time) {
    MetricRecord metricRecord = create(name, tags, values);
    metricRecord.time = time;
    return metricRecord;
  }

}
