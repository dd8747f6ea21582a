/*
 * Drives each agent message handler end to end through a real collector start and checks the JSON
 * lines written under the temporary Mule home's logs directory. Each test gets its handler from
 * start(), which first starts the collector with the shared RuntimeConfig, then polls a log file
 * until an expected fragment appears. System properties set before each test supply ids such as
 * the org_id seen in the output, and the collector is stopped after every test. One test also
 * serves a location database over a local HTTP server so API events gain geohashes.
 */
package com.garletia.analytics.collector.agent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.agent.domain.monitoring.ApplicationMetrics;
import com.garletia.agent.domain.monitoring.GroupedApplicationsMetrics;
import com.garletia.agent.domain.monitoring.Metric;
import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.config.model.ApiMetrics;
import com.garletia.analytics.collector.config.model.RuntimeConfig;
import com.garletia.module.client.model.HttpEvent;
import com.garletia.module.client.model.HttpEventBuilder;
import com.garletia.module.client.model.PolicyViolation;
import com.garletia.module.client.model.PolicyViolationOutcome;
import com.garletia.module.client.model.RequestDisposition;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The handlers the agent hands its internal messages to, on a hybrid runtime whose metrics are
 * aggregated every 200 ms, with the collector started and stopped as the agent does.
 */
class HandlersTest {

  /** The collector's lifecycle without a Mule runtime around it. */
  static class Collector extends CollectorAgentBase {
    /**
     * The start and stop hooks do nothing, so no notification listeners are registered and the
     * tests feed the handlers directly.
     */
    @Override
    protected void onCollectorStart() {
    }

    @Override
    protected void onCollectorStop() {
    }

    @Override
    protected Properties getAgentAppProps(String applicationName) {
      // No per-application agent properties are supplied to the collector.
      return null;
    }
  }

  /**
   * JUnit creates a new directory for each test and it is used as mule.home, so no earlier log
   * files are present.
   */
  @TempDir
  Path muleHome;

  private Injector injector;
  /**
   * Shared between configure() and the tests; it must be filled in before start() hands it to the
   * collector.
   */
  private final RuntimeConfig runtimeConfig = new RuntimeConfig();
  private Collector collector;

  @BeforeEach
  void configure() {
    // These properties are set before anything is built from the injector or the collector is
    // started.
    System.setProperty("mule.home", muleHome.toString());
    System.setProperty("__internal.organization.id", "org-1");
    System.setProperty("environment.id", "env-1");
    System.setProperty("runtime.id", "worker-1");
    injector = Guice.createInjector();
    // A 200 ms aggregation interval lets aggregated batches reach the log well within the roughly
    // 5-second polling limit of log().
    runtimeConfig.setAggregationTimeInterval(200);
  }

  @AfterEach
  void stopCollector() {
    // Each test calls start(), which is what assigns collector before this runs.
    collector.stopCollector();
  }

  /**
   * Order matters: the runtime config is assigned before startCollector(3), and the handler is
   * obtained from the same injector only after the collector has started.
   */
  private <T> T start(Class<T> type) {
    collector = injector.getInstance(Collector.class);
    collector.runtimeConfig = runtimeConfig;
    collector.startCollector(3);
    T handler = injector.getInstance(type);
    // Handlers of this base type are switched on and configured by hand, as nothing else in this
    // test does so.
    if (handler instanceof AbstractMessageHandler) {
      ((AbstractMessageHandler) handler).enabled = true;
      ((AbstractMessageHandler) handler).postConfigurable();
    }
    return handler;
  }

  private String v2Log(String expected) throws Exception {
    return log("_v2_metric.log", expected);
  }

  /**
   * Polls up to 50 times at 100 ms, about 5 seconds, until the file exists and holds the expected
   * fragment, then reads it regardless: a missing file fails with an exception, wrong content
   * fails on the caller's assertions.
   */
  private String log(String file, String expected) throws Exception {
    Path log = muleHome.resolve("logs").resolve(file);
    for (int i = 0; i < 50 && !(Files.exists(log) && Files.readString(log).contains(expected)); i++) {
      Thread.sleep(100);
    }
    return Files.readString(log);
  }

  @Test
  void appStatsOfAnAppBecomeAnAppStatsBatch() throws Exception {
    AppStatsHandler handler = start(AppStatsHandler.class);
    GroupedApplicationsMetrics metrics = new GroupedApplicationsMetrics(List.of(new ApplicationMetrics("orders-app",
        List.of(new Metric("messageCount", 3, 1000L), new Metric("errorCount", 1, 1000L)))));
    // Without a Mule version set, handle() returns false.
    assertFalse(handler.handle(metrics), "no Mule version yet");

    handler.setMuleVersion("3.9.1");
    assertTrue(handler.handle(metrics));
    // Each metric name becomes a field of the app_stats record, the application name its app_id,
    // and the metrics' 1000 ms timestamp its _time.
    String log = v2Log("\"type\":\"app_stats\"");
    assertTrue(log.contains("\"app_id\":\"orders-app\""), log);
    assertTrue(log.contains("\"messageCount\":3"), log);
    assertTrue(log.contains("\"errorCount\":1"), log);
    assertTrue(log.contains("\"mule_ver\":\"3.9.1\""), log);
    assertTrue(log.contains("\"_time\":1000"), log);
  }

  @Test
  void jmxMetricsBecomeASystemMetricBatch() throws Exception {
    JMXMetricHandler handler = start(JMXMetricHandler.class);
    // Two JMX metrics keyed by object name and attribute, with null timestamps; the thread count
    // must appear as thread_count and the PS Scavenge collection count as
    // gc_parnew_collection_count.
    assertTrue(handler.handle(new ArrayList<>(List.of(new Metric("java.lang:type=Threading:Thread Count", 12, null),
        new Metric("java.lang:type=GarbageCollector,name=PS Scavenge:GC PS Scavenge Collection Count", 5, null)))));
    String log = v2Log("\"type\":\"system_metric\"");
    assertTrue(log.contains("\"org_id\":\"org-1\""), log);
    // Checked only for presence, since no input metric supplies this field.
    assertTrue(log.contains("\"commited_virtual_memory_size\":"), log);
    assertTrue(log.contains("\"thread_count\":12"), log);
    assertTrue(log.contains("\"gc_parnew_collection_count\":5"), log);
  }

  @Test
  void gatewayHttpEventsBecomeApiMetricBatches() throws Exception {
    ApiGatewayHttpEventHandler handler = start(ApiGatewayHttpEventHandler.class);
    HttpEvent event = HttpEventBuilder.create().setApiId(11L).setApiVersionId(12L).setApiName("orders")
        .setPath("/orders/7?expand=all").setVerb("GET").setClientIp("10.0.0.1").setRequestBytes(10)
        .setReceivedTs("2026-12-17T10:00:00.000Z").build();
    event.setStatusCode(200);
    event.setRepliedTs("2026-12-17T10:00:00.250Z");
    event.setRequestDisposition(RequestDisposition.PROCESSED);
    assertTrue(handler.handle(event));
    // A second event, blocked with a rate-limiting policy violation, must show up as
    // policy_violation VIOLATION.
    HttpEvent blocked = HttpEventBuilder.create().setApiId(11L).setApiVersionId(12L).setApiName("orders")
        .setPath("/orders").setVerb("POST").setClientIp("10.0.0.2").setReceivedTs("2026-12-17T10:00:01.000Z").build();
    blocked.setStatusCode(429);
    blocked.setRepliedTs("2026-12-17T10:00:01.010Z");
    blocked.setRequestDisposition(RequestDisposition.BLOCKED);
    blocked.setPolicyViolation(PolicyViolation.create(7, "rate-limiting", PolicyViolationOutcome.VIOLATION));
    assertTrue(handler.handle(blocked));

    String log = v2Log("\"type\":\"api_path_metric\"");
    assertTrue(log.contains("\"type\":\"api_summary_metric\""), log);
    assertTrue(log.contains("\"policy_violation\":\"VIOLATION\""), log);
    assertTrue(log.contains("\"api_id\":\"11\""), log);
    // The path /orders/7?expand=all is expected as /orders/X: the numeric segment replaced and the
    // query string dropped.
    assertTrue(log.contains("\"path\":\"/orders/X\""), log);
    assertTrue(log.contains("\"remote_host\":\"10.0.0.1\""), log);
    // 10:00:00.250 minus 10:00:00.000 gives the summed response time of 250.
    assertTrue(log.contains("\"response_time.sum\":250"), log);
  }

  @Test
  void withADownloadedLocationDatabaseApiEventsGetTheGeohashOfTheirClient() throws Exception {
    // The path is relative, so the test relies on running with the module directory as working
    // directory.
    byte[] database = Files.readAllBytes(Paths.get("src/test/resources/geo/Anypoint-Location_TEST0001.zip"));
    // Port 0 lets the system pick a free loopback port, read back when the URL is built.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // Every request, whatever its path, gets the same zip with status 200.
    server.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, database.length);
      exchange.getResponseBody().write(database);
      exchange.close();
    });
    server.start();
    try {
      ApiMetrics apiMetrics = new ApiMetrics();
      apiMetrics.setGeoDbDownloadUrl("http://localhost:" + server.getAddress().getPort() + "/Anypoint-Location_TEST0001.zip");
      // The download URL has to be in the runtime config before start() hands it to the collector.
      runtimeConfig.setApiMetrics(apiMetrics);
      ApiGatewayHttpEventHandler handler = start(ApiGatewayHttpEventHandler.class);
      Configuration configuration = injector.getInstance(Configuration.class);
      // Waits up to about 5 seconds for the configuration to report geohash metrics enabled before
      // any event is sent.
      for (int i = 0; i < 50 && !configuration.isApiGeohashMetricEnabled(); i++) {
        Thread.sleep(100);
      }
      // Three client addresses are sent, while the assertions look for only two geohashes among
      // the logged records.
      for (String clientIp : List.of("81.2.69.142", "89.160.20.128", "10.0.0.9")) {
        HttpEvent event = HttpEventBuilder.create().setApiId(11L).setApiVersionId(12L).setApiName("orders").setPath("/orders")
            .setVerb("GET").setClientIp(clientIp).setReceivedTs("2026-12-17T10:00:00.000Z").build();
        event.setStatusCode(200);
        event.setRepliedTs("2026-12-17T10:00:00.100Z");
        assertTrue(handler.handle(event));
      }
    } finally {
      // The server is stopped even when an assertion fails; the log is read after it stops, once
      // every event has been handled.
      server.stop(0);
    }
    String log = v2Log("\"type\":\"api_geohash_metric\"");
    assertTrue(log.contains("\"type\":\"api_summary_metric\""), log);
    assertTrue(log.contains("\"geohash\":\"u0qj\"") && log.contains("\"geohash\":\"r3gx\""), log);
  }

  @Test
  void jsonCustomMetricsGoToTheCustomMetricLogAsBatches() throws Exception {
    // With the JSON format, custom metrics go to their own log as batches.
    runtimeConfig.setCustomMetricsFormat("json");
    CustomMetricHandler handler = start(CustomMetricHandler.class);
    // Each dimension maps its name to a map holding its value, so region is expected in the output
    // as eu.
    assertTrue(handler.logMetric(Map.of("metric_name", "orders_placed", "dimensions", Map.of("region", Map.of("value", "eu")),
        "facts", Map.of("amount", 4)), "orders-app"));
    String log = log("_custom_metric.log", "\"type\":\"custom_metric\"");
    assertTrue(log.contains("\"metric_name\":\"orders_placed\"") && log.contains("\"region\":\"eu\""), log);
    // The line-format metric log must not carry the same metric.
    Path lines = muleHome.resolve("logs/_metric.log");
    assertFalse(Files.exists(lines) && Files.readString(lines).contains("orders_placed"));
  }
}
