package com.garletia.analytics.collector.agent;

import com.garletia.analytics.collector.log.MetricRecord;
import com.garletia.analytics.collector.util.Tuple;

import java.util.Collection;
import java.util.List;

/**
 * Each MetricProvider is responsible for providing a set of {@link MetricRecord}. This is the abstraction used to
 * provide the collection of metrics for a specific agent.
 */
public interface MetricProvider {

  /**
   * Returns the collection of metrics for this provider. The <i>tags</i> parameter have all the metadata to be passed
   * to the metric publisher provider.
   * @param tags a collection of metatags to apply to the metric records.
   * @return a collection of metrics.
   */
  public Collection<MetricRecord> getMetrics(List<Tuple<String, String>> tags);

}
