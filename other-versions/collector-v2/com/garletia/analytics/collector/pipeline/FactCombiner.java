package com.garletia.analytics.collector.pipeline;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A reducer in the event pipeline that combines the {@link Fact} instances of
 * a group into a single instance once the final dimension shows up.
 */
public class FactCombiner extends GroupByKeyReducer<Fact, Fact> {

  private String finalDimension;

  private String durationMetric;

  /**
   * Constructor
   * 
   * @param maxSize        maximum number of grouping keys to keep
   * @param finalDimension last dimension name, if present, indicates the combine
   *                       process is complete
   * @param durationMetric the name for the duration metric generated
   */
  public FactCombiner(int maxSize, String finalDimension, String durationMetric) {
    // The processor is set after super() because the inner Transformer needs this instance.
    super(maxSize, null);
    this.finalDimension = finalDimension;
    this.durationMetric = durationMetric;
    this.processor = new Transformer();
  }

  /**
   * Returns null to keep the group cached. It returns one merged event once the group can be
   * combined.
   */
  private class Transformer implements EventBatchMapper<Fact, Fact> {
    @Override
    @Nullable
    public Collection<Event<Fact>> process(Collection<Event<Fact>> events) {

      Fact result = mergeFacts(events);

      if (result != null) {
        // The merged event carries the time of the group's first event.
        return Arrays.asList(new Event<>(events.iterator().next().getTime(), result));
      }

      return null;
    }

    @Nullable
    private Fact mergeFacts(Collection<Event<Fact>> events) {
      // Until some fact in the group has the final dimension, the group stays cached and nothing
      // is emitted.
      if (!isFinalDimensionPresent(events)) {
        return null;
      }

      Fact result = null;
      Event<Fact> firstEvent = null;
      Event<Fact> lastEvent = null;

      for (Event<Fact> event : events) {
        Fact fact = event.getValue();

        if (result == null) {
          result = new Fact();
          firstEvent = event;
        }

        // Facts are copied in arrival order, so a later fact overwrites an earlier value with the
        // same name.
        for (Map.Entry<String, String> entry : fact.getDimensionMap().entrySet()) {
          result.setDimension(entry.getKey(), entry.getValue());
        }

        for (String name : fact.getLongMetrics()) {
          result.setLongMetric(name, fact.getLongMetric(name));
        }

        for (String name : fact.getDoubleMetrics()) {
          result.setDoubleMetric(name, fact.getDoubleMetric(name));
        }

        lastEvent = event;
      }

      // A group holding a single event yields no result, because a duration needs two distinct
      // events.
      if ((result == null) || (firstEvent == null) || (lastEvent == null) || (firstEvent == lastEvent)) {
        return null;
      }

      // For example, times 1000 and 1250 give a duration of 250. Out-of-order times clamp to 0
      // instead of going negative.
      result.setLongMetric(durationMetric, Math.max(lastEvent.getTime() - firstEvent.getTime(), 0));

      return result;
    }

    private boolean isFinalDimensionPresent(Collection<Event<Fact>> events) {
      for (Event<Fact> event : events) {
        Fact fact = event.getValue();
        if (fact.getDimensions().contains(finalDimension)) {
          return true;
        }
      }

      return false;
    }
  }
}
