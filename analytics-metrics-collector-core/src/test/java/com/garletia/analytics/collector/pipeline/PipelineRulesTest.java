/*
 * Exercises the collector's pipeline steps directly, with a ManualClock that runs each periodic
 * flush only when a test calls its tick. The limiter test feeds facts through EventPipeline into a
 * ScheduledLimiterAndAggregator and reads the aggregates that reach the end consumer; the combiner
 * test joins facts that share a grouping key; the logger tests capture the JSON lines
 * JsonFactLogger writes, checking what goes into commons, events and metadata and when a batch is
 * closed.
 */
package com.garletia.analytics.collector.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.analytics.collector.metrics.BatcherSettings;
import com.garletia.analytics.collector.metrics.JsonFactLogger;
import com.garletia.analytics.limiter.DefaultEventProcessorBuilder;
import com.garletia.analytics.limiter.EventProcessor;
import com.garletia.analytics.limiter.StrategyType;
import com.garletia.analytics.limiter.data.StringNamePath;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The rules the collector's pipelines rest on: limiting and aggregation per interval, combining
 * the facts of one request, and the layout of the JSON batches.
 */
class PipelineRulesTest {

  /** Runs the periodic task of a step only when the test says so. */
  private static class ManualClock extends ScheduledThreadPoolExecutor {
    /**
     * The command last given to scheduleAtFixedRate; running it performs one periodic flush.
     */
    Runnable tick;

    ManualClock() {
      super(1);
    }

    /**
     * Keeps the command rather than scheduling it and returns a no-op future a day out, so nothing
     * runs on its own; delay and period are ignored.
     */
    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
      tick = command;
      return schedule(() -> { }, 1, TimeUnit.DAYS);
    }
  }

  /**
   * Takes name and value pairs, so an odd count throws on the missing value.
   */
  private static Fact fact(String... dimensions) {
    Fact fact = new Fact();
    for (int i = 0; i < dimensions.length; i += 2) {
      fact.setDimension(dimensions[i], dimensions[i + 1]);
    }
    return fact;
  }

  /**
   * A later fact with the same endpoint replaces an earlier one.
   */
  private static Map<String, Fact> byEndpoint(List<Fact> facts) {
    Map<String, Fact> result = new java.util.HashMap<>();
    facts.forEach(f -> result.put(f.getDimension("endpoint"), f));
    return result;
  }

  @Test
  void limiterKeepsTheTopValuesFoldsTheRestIntoOtherAndAggregatesEachIntervalApart() {
    ManualClock clock = new ManualClock();
    // flow_id is retained, while endpoint and client_id may be collapsed.
    FactMeta meta = new FactMeta.Builder("m").addRetainingDimension("flow_id").addCollapsibleDimension("endpoint")
        .addCollapsibleDimension("client_id").addLongMetric("response_time").build();
    List<Fact> out = new ArrayList<>();
    // A one-second interval with a sampling size of 5, and folded values reported as other.
    EventPipeline<Fact> pipeline = EventPipeline.startWith(new ScheduledLimiterAndAggregator(clock, 1000, meta, 1)
        .setSamplingSize(5).setContainerSize(1000).setOtherValue("other")).endWith(e -> out.add(e.getValue()));
    pipeline.start();
    // Ten /a facts with response times 100 to 109, interleaved with ten rare endpoints /b0 to /b9
    // at 10 each.
    for (int i = 0; i < 10; i++) {
      Fact top = fact("flow_id", "f", "endpoint", "/a", "client_id", "h");
      top.setLongMetric("response_time", 100L + i);
      pipeline.submit(new Event<>(top));
      Fact rare = fact("flow_id", "f", "endpoint", "/b" + i, "client_id", "h");
      rare.setLongMetric("response_time", 10L);
      pipeline.submit(new Event<>(rare));
    }
    clock.tick.run();

    Map<String, Fact> facts = byEndpoint(out);
    // Only /a is kept; the ten rare endpoints fold into a single other aggregate.
    assertEquals(Set.of("/a", "other"), facts.keySet());
    Fact top = facts.get("/a");
    assertEquals("f", top.getDimension("flow_id"));
    assertEquals("h", top.getDimension("client_id"));
    assertEquals(10L, top.getLongMetric("response_time.count"));
    // 100 + 101 + ... + 109 = 1045, with min 100 and max 109.
    assertEquals(1045L, top.getLongMetric("response_time.sum"));
    assertEquals(100L, top.getLongMetric("response_time.min"));
    assertEquals(109L, top.getLongMetric("response_time.max"));
    // The other aggregate counts the ten rare facts.
    assertEquals(10L, facts.get("other").getLongMetric("response_time.count"));
    assertTrue(top.isLimited());

    out.clear();
    // A second interval, aggregated apart from the first: neither fact sets response_time, yet the
    // count is 2, and with nothing folded the result is not limited.
    pipeline.submit(new Event<>(fact("flow_id", "f", "endpoint", "/a")));
    pipeline.submit(new Event<>(fact("flow_id", "f", "endpoint", "/a")));
    clock.tick.run();
    assertEquals(1, out.size());
    assertEquals(2L, out.get(0).getLongMetric("response_time.count"));
    assertFalse(out.get(0).isLimited());

    // without a sampling size, the container size set is kept: the values kept are learnt from the
    // whole interval, not from its first two events
    out.clear();
    // /b0 and /b1 arrive first and /a ten times after; all three endpoints must survive the flush.
    EventPipeline<Fact> unsampled = EventPipeline.startWith(new ScheduledLimiterAndAggregator(clock, 1000, meta, 1)
        .setContainerSize(1000).setOtherValue("other")).endWith(e -> out.add(e.getValue()));
    unsampled.start();
    unsampled.submit(new Event<>(fact("flow_id", "f", "endpoint", "/b0", "client_id", "h")));
    unsampled.submit(new Event<>(fact("flow_id", "f", "endpoint", "/b1", "client_id", "h")));
    for (int i = 0; i < 10; i++) {
      unsampled.submit(new Event<>(fact("flow_id", "f", "endpoint", "/a", "client_id", "h")));
    }
    clock.tick.run();
    assertEquals(Set.of("/a", "/b0", "/b1"), byEndpoint(out).keySet());
    clock.shutdownNow();

    // the processor counts its output events, one per aggregate
    EventProcessor processor = new DefaultEventProcessorBuilder().setStrategy(StrategyType.ADAPTIVE_TOP_N).setMaxOutput(1)
        .addRetainingDimension(new StringNamePath("flow_id")).addCollapsibleDimension(new StringNamePath("endpoint")).build();
    // Four facts collapse to three aggregates by flow and endpoint, as the two f and /a facts
    // merge.
    processor.append(List.of(fact("flow_id", "f", "endpoint", "/a"), fact("flow_id", "f", "endpoint", "/a"),
        fact("flow_id", "f", "endpoint", "/b"), fact("flow_id", "g", "endpoint", "/a")));
    processor.retrieveProcessorResult();
    assertEquals(4, processor.getInputEventCount());
    assertEquals(3, processor.getOutputEventCount(), "flow f: /a and /b, flow g: /a");
  }

  @Test
  void theFactsOfOneRequestAreCombinedByGroupingKey() {
    FactCombiner combiner = new FactCombiner(10, "response_type", "response_time");
    List<Fact> out = new ArrayList<>();
    EventPipeline<Fact> pipeline = EventPipeline.startWith(combiner).endWith(e -> out.add(e.getValue()));
    // Two facts with different grouping keys wait in the combiner, and nothing is emitted yet.
    pipeline.submit(new Event<>(1000L, fact("endpoint", "/a"), "request-1"));
    pipeline.submit(new Event<>(1100L, fact("endpoint", "/b"), "request-2"));
    assertTrue(combiner.containsEventWithGroupingKey("request-1"));
    assertTrue(out.isEmpty());

    // The second fact for request-1 completes it: the dimensions of both are merged, and
    // response_time is 1250 - 1000 = 250, the gap between their timestamps.
    pipeline.submit(new Event<>(1250L, fact("response_type", "OK"), "request-1"));
    assertEquals(1, out.size());
    assertEquals("/a", out.get(0).getDimension("endpoint"));
    assertEquals("OK", out.get(0).getDimension("response_type"));
    assertEquals(250L, out.get(0).getLongMetric("response_time"));
    // The emitted key is removed while request-2 stays pending.
    assertFalse(combiner.containsEventWithGroupingKey("request-1"));
    assertTrue(combiner.containsEventWithGroupingKey("request-2"));

    // what the processor makes of an event without a grouping key goes on too
    out.clear();
    // The reducer's function returns its input unchanged; the event has no grouping key and still
    // reaches the consumer.
    EventPipeline<Fact> single = EventPipeline.startWith(new GroupByKeyReducer<Fact, Fact>(10, events -> events))
        .endWith(e -> out.add(e.getValue()));
    single.submit(new Event<>(fact("endpoint", "/c")));
    assertEquals("/c", out.get(0).getDimension("endpoint"));
  }

  @Test
  void aJsonBatchHoldsTheCommonsAndTheDeclaredDimensionsAndMetricsOfEachEvent() {
    ManualClock clock = new ManualClock();
    // method is retained, path collapsible, and response_time the only metric.
    FactMeta meta = new FactMeta.Builder("m").addRetainingDimension("method").addCollapsibleDimension("path")
        .addLongMetric("response_time").build();
    List<String> lines = new ArrayList<>();
    // The supplier gives org_id as a common field, and the settings for type m move app_id out of
    // each event into commons.
    JsonFactLogger logger = new JsonFactLogger(meta, () -> Collections.singleton(new Event<>(fact("org_id", "o-1"))),
        clock, 1000, lines::add, ImmutableMap.of("m", new BatcherSettings(false, Set.of("app_id"))));
    // undeclared and size are not in the meta, so they are left out of the event.
    Fact fact = fact("app_id", "a-1", "method", "GET", "path", "/x", "undeclared", "z");
    fact.setLongMetric("response_time.count", 2L);
    fact.setLongMetric("size", 7L);
    // The event's timestamp 5000 becomes the batch time.
    logger.consume(new Event<>(5000L, fact));
    clock.tick.run();

    assertEquals(1, lines.size());
    String json = lines.get(0);
    assertTrue(json.startsWith("{\"format\":\"v2\",\"time\":5000,\"type\":\"m\",\"commons\":{"), json);
    assertTrue(json.contains("\"org_id\":\"o-1\"") && json.contains("\"app_id\":\"a-1\""), json);
    // Only the events section, between the events and metadata keys.
    String events = json.substring(json.indexOf("\"events\":"), json.indexOf("\"metadata\""));
    assertTrue(events.contains("\"method\":\"GET\"") && events.contains("\"path\":\"/x\""), events);
    assertTrue(events.contains("\"response_time.count\":2"), events);
    assertFalse(events.contains("undeclared") || events.contains("size") || events.contains("app_id"), events);
    // The first batch is numbered 0.
    assertTrue(json.contains("\"metadata\":{\"batch_id\":0,"), json);
    clock.shutdownNow();
  }

  @Test
  void aBatchIsWrittenOnceFullWithinItsByteLimitAndTheNextFlushWritesNoEmptyOne() {
    ManualClock clock = new ManualClock();
    FactMeta meta = new FactMeta.Builder("m").addRetainingDimension("path").addLongMetric("response_time").build();
    List<String> lines = new ArrayList<>();
    // With no batcher settings, no event field is moved into commons.
    JsonFactLogger logger = new JsonFactLogger(meta, () -> Collections.singleton(new Event<>(fact("org_id", "o-1"))),
        clock, 1000, lines::add, ImmutableMap.of());
    // The 100th event writes the batch at once, before any tick.
    for (int i = 0; i < 100; i++) {
      Fact fact = fact("path", "/x");
      fact.setLongMetric("response_time", (long) i);
      logger.consume(new Event<>(5000L, fact));
    }
    assertEquals(1, lines.size(), "100 events fill a batch");
    // The flush after a full batch finds nothing to write.
    clock.tick.run();
    assertEquals(1, lines.size(), "no empty batch");

    lines.clear();
    // A 501-character path makes each event large, so the byte limit closes a batch before 30
    // events.
    String path = "/" + "x".repeat(500);
    for (int i = 0; i < 30; i++) {
      Fact fact = fact("path", path);
      fact.setLongMetric("response_time", (long) i);
      logger.consume(new Event<>(5000L, fact));
    }
    assertEquals(1, lines.size(), "the byte limit closes a batch");
    // The line must stay shorter than 15,000 + 501 + 100 = 15,601 characters.
    assertTrue(lines.get(0).length() < 15_000 + path.length() + 100, "length " + lines.get(0).length());
    clock.shutdownNow();
  }
}
