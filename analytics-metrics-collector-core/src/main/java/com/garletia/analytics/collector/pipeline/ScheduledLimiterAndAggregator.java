/*
 * Reduces a stream of Fact events into periodic summaries. Each incoming fact is appended to a
 * limiter EventProcessor that uses the adaptive top-N strategy, and each scheduled tick turns the
 * processor's results back into facts. FactMeta names the retaining and collapsible dimensions and
 * the long and double metrics that configure the processor. The setters must be called before
 * start, because start builds the aggregator from the current field values. Each non-empty
 * aggregate becomes one fact carrying dimensions plus count, sum, sum-of-squares, min and max
 * metrics.
 */
package com.garletia.analytics.collector.pipeline;

import com.garletia.analytics.limiter.DefaultEventProcessorBuilder;
import com.garletia.analytics.limiter.EventAggregate;
import com.garletia.analytics.limiter.EventLimiterResult;
import com.garletia.analytics.limiter.EventProcessor;
import com.garletia.analytics.limiter.MetricAggregate;
import com.garletia.analytics.limiter.NamePath;
import com.garletia.analytics.limiter.StrategyType;
import com.garletia.analytics.limiter.data.StringNamePath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public class ScheduledLimiterAndAggregator extends ScheduledReducer<Fact, Fact> {

  private static final String METRIC_SUFFIX_MIN = ".min";
  private static final String METRIC_SUFFIX_MAX = ".max";
  private static final String METRIC_SUFFIX_SUM = ".sum";
  private static final String METRIC_SUFFIX_SOS = ".sos";
  private static final String METRIC_SUFFIX_COUNT = ".count";

  /**
   * Label written in place of EventAggregate.OTHER unless setOtherValue replaces it.
   */
  private static final String DEFAULT_OTHER = "other";

  private final int maxOutput;
  private final FactMeta factMeta;

  private String otherValue = DEFAULT_OTHER;
  /**
   * -1 means unset: EventAggregator passes a size to the builder only when it is zero or more.
   */
  private int containerSize = -1;
  private int samplingSize = -1;

  public ScheduledLimiterAndAggregator(ScheduledExecutorService executor, long delay, long period,
      FactMeta factMeta, int maxOutput) {
    super(executor, delay, period);
    this.factMeta = factMeta;
    this.maxOutput = maxOutput;
  }

  public ScheduledLimiterAndAggregator(ScheduledExecutorService executor, long period,
      FactMeta factMeta, int maxOutput) {
    this(executor, 0, period, factMeta, maxOutput);
  }

  public ScheduledLimiterAndAggregator setContainerSize(int containerSize) {
    this.containerSize = containerSize;
    return this;
  }

  public ScheduledLimiterAndAggregator setSamplingSize(int samplingSize) {
    this.samplingSize = samplingSize;
    return this;
  }

  public ScheduledLimiterAndAggregator setOtherValue(String otherValue) {
    this.otherValue = otherValue;
    return this;
  }

  @Override
  protected void start() {
    // A fresh aggregator is built on every start, so data held by an earlier one is dropped, and
    // setter calls made after start only apply at the next start. It is assigned before
    // super.start schedules the tick; until then process ignores events because the collector is
    // null.
    this.collector = new SynchronizedEventCollector<>(
        new EventAggregator(maxOutput, containerSize, samplingSize, otherValue, factMeta));
    super.start();
  }

  /**
   * Wraps the names in StringNamePath in the collection's iteration order; an empty collection
   * gives an empty array.
   */
  private static NamePath[] toNamePathArray(Collection<String> names) {
    NamePath[] result = new NamePath[names.size()];

    int i = 0;

    for (String name : names) {
      result[i] = new StringNamePath(name);
      i++;
    }

    return result;
  }

  /**
   * Metric names are the base name plus a suffix, for example "latency" becomes "latency.count",
   * "latency.sum", "latency.sos", "latency.min" and "latency.max".
   */
  public static String toCountMetric(String baseMetric) {
    return baseMetric + METRIC_SUFFIX_COUNT;
  }

  public static String toMinMetric(String baseMetric) {
    return baseMetric + METRIC_SUFFIX_MIN;
  }

  public static String toMaxMetric(String baseMetric) {
    return baseMetric + METRIC_SUFFIX_MAX;
  }

  public static String toSumMetric(String baseMetric) {
    return baseMetric + METRIC_SUFFIX_SUM;
  }

  public static String toSosMetric(String baseMetric) {
    return baseMetric + METRIC_SUFFIX_SOS;
  }

  /**
   * An implementation of {@link EventCollector} that uses the data limiter to
   * summarize the events using limiting and aggregation.
   */
  private static class EventAggregator implements EventCollector<Fact, Fact> {

    private final NamePath[] retainingDimensions;
    private final String otherValue;
    private final EventProcessor dataLimiterProcessor;

    EventAggregator(int maxOutput, int containerSize, int samplingSize, String otherValue, FactMeta factMeta) {

      this.retainingDimensions = toNamePathArray(factMeta.getRetainingDimensions());
      this.otherValue = otherValue;

      DefaultEventProcessorBuilder builder = new DefaultEventProcessorBuilder()
          .setStrategy(StrategyType.ADAPTIVE_TOP_N).setMaxOutput(maxOutput);

      if (containerSize >= 0) {
        builder.setContainerSize(containerSize);
      }

      // Example with maxOutput 100: if neither size is set, the container size is 200; if only
      // sampling is set, the builder's own container default applies; a container size of 50 is
      // used as given.
      if (samplingSize >= 0) {
        builder.setSamplingSize(samplingSize);
      } else if (containerSize < 0) {
        // without sampling, an unset container size defaults to twice the max output
        builder.setContainerSize(maxOutput * 2);
      }

      // The retaining dimensions are also kept in a field, because collect reads them back from
      // each aggregate's sample event.
      for (NamePath np : this.retainingDimensions) {
        builder.addRetainingDimension(np);
      }

      for (NamePath np : toNamePathArray(factMeta.getCollapsibleDimensions())) {
        builder.addCollapsibleDimension(np);
      }

      for (NamePath np : toNamePathArray(factMeta.getLongMetrics())) {
        builder.addLongMetric(np);
      }

      for (NamePath np : toNamePathArray(factMeta.getDoubleMetrics())) {
        builder.addDoubleMetric(np);
      }

      this.dataLimiterProcessor = builder.build();
    }

    @Override
    public void add(Event<Fact> event) {
      dataLimiterProcessor.append(Collections.singleton(event.getValue()));
    }

    @Override
    public Collection<Event<Fact>> collect() {
      List<Event<Fact>> result = new ArrayList<>();
      // Read once, so every fact produced by one collect call carries the same timestamp.
      long time = System.currentTimeMillis();
      List<EventLimiterResult> list = dataLimiterProcessor.retrieveProcessorResult().getLimiterResults();

      for (EventLimiterResult elr : list) {
        EventAggregate[] aggregates = elr.getEventAggregates();

        if (aggregates != null) {
          for (EventAggregate aggregate : aggregates) {
            // The aggregated and limited flags come from the limiter result, so every fact built
            // from one result shares them.
            Fact fact = new Fact(elr.isAggregated(), elr.isLimited());

            // Aggregates with no events are skipped and produce no fact.
            if (aggregate.getEventCount() > 0) {
              collectRetainingDimensions(aggregate, fact);
              collectCollapsibleDimensions(aggregate, fact);
              collectMetricAggregates(aggregate, fact);

              result.add(new Event<>(time, fact));
            }
          }
        }
      }

      return result;
    }

    private void collectRetainingDimensions(EventAggregate aggregate, Fact fact) {
      for (NamePath np : retainingDimensions) {
        // Values come from the aggregate's sample event; a missing value leaves the dimension
        // unset.
        Object value = aggregate.getSampleEvent().getDimensionValue(np);
        if (value != null) {
          fact.setDimension(np.toString(), value.toString());
        }
      }
    }

    private void collectCollapsibleDimensions(EventAggregate aggregate, Fact fact) {
      NamePath[] collapsibleDimensions = aggregate.getCollapsibleDimensions();
      Object[] collapsibleValues = aggregate.getCollapsibleValues();

      if (collapsibleDimensions != null) {
        for (int i = 0; i < collapsibleDimensions.length; i++) {
          // Dimensions and values are read as parallel arrays by index; a null value leaves that
          // dimension off the fact.
          if (collapsibleValues[i] != null) {
            // An identity comparison against the EventAggregate.OTHER marker swaps it for the
            // configured label, by default "other".
            String val = collapsibleValues[i] == EventAggregate.OTHER ? otherValue : collapsibleValues[i].toString();

            fact.setDimension(collapsibleDimensions[i].toString(), val);
          }
        }
      }
    }

    private void collectMetricAggregates(EventAggregate aggregate, Fact fact) {
      MetricAggregate[] metricAggregates = aggregate.getMetricAggregates();

      if (metricAggregates != null) {
        for (MetricAggregate ma : metricAggregates) {
          String metricBase = ma.getMetricName().toString();

          String countMetricName = toCountMetric(metricBase);
          // Each metric gets the aggregate's event count under its own .count name, so two metrics
          // give two equal count entries.
          fact.setLongMetric(countMetricName, (long) aggregate.getEventCount());

          String sumMetricName = toSumMetric(metricBase);
          String sumOfSquaresMetricName = toSosMetric(metricBase);
          String minMetricName = toMinMetric(metricBase);
          String maxMetricName = toMaxMetric(metricBase);

          if (ma.isDoubleMetric()) {
            // The array is read by position: index 0 is the sum, 1 the sum of squares, 2 the
            // minimum and 3 the maximum. Long metrics below use the same positions.
            double[] values = ma.getAsDouble();
            fact.setDoubleMetric(minMetricName, values[2]);
            fact.setDoubleMetric(maxMetricName, values[3]);
            fact.setDoubleMetric(sumMetricName, values[0]);
            fact.setDoubleMetric(sumOfSquaresMetricName, values[1]);
          } else {
            long[] values = ma.getAsLong();
            fact.setLongMetric(minMetricName, values[2]);
            fact.setLongMetric(maxMetricName, values[3]);
            fact.setLongMetric(sumMetricName, values[0]);
            fact.setLongMetric(sumOfSquaresMetricName, values[1]);
          }
        }
      } else {
        // When there are no metric aggregates, only a plain "count" metric holds the event count.
        fact.setLongMetric("count", (long) aggregate.getEventCount());
      }
    }
  }
}
