package com.garletia.analytics.collector.agent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.agent.domain.monitoring.ApplicationMetrics;
import com.garletia.agent.domain.monitoring.GroupedApplicationsMetrics;
import com.garletia.agent.domain.monitoring.Metric;
import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.config.model.RuntimeConfig;
import com.garletia.analytics.collector.log.MetricV2LogWriter;
import com.garletia.module.client.model.HttpEvent;
import com.garletia.module.client.model.HttpEventBuilder;
import com.garletia.module.client.model.PolicyViolation;
import com.garletia.module.client.model.PolicyViolationOutcome;
import com.garletia.module.client.model.RequestDisposition;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The handlers the agent hands its internal messages to, on a hybrid runtime whose metrics are
 * aggregated every 200 ms.
 */
class HandlersTest {

  @TempDir
  Path muleHome;

  private Injector injector;

  @BeforeEach
  void startCollector() {
    System.setProperty("mule.home", muleHome.toString());
    System.setProperty("__internal.organization.id", "org-1");
    System.setProperty("environment.id", "env-1");
    System.setProperty("runtime.id", "worker-1");
    injector = Guice.createInjector();
    Configuration configuration = injector.getInstance(Configuration.class);
    RuntimeConfig runtimeConfig = new RuntimeConfig();
    runtimeConfig.setAggregationTimeInterval(200);
    configuration.setRuntimeConfig(runtimeConfig);
    injector.getInstance(MetricV2LogWriter.class).init(configuration);
    configuration.setRunning(true);
  }

  @AfterEach
  void stopCollector() {
    injector.getInstance(MetricV2LogWriter.class).close();
  }

  private <T extends AbstractMessageHandler> T handler(Class<T> type) {
    T handler = injector.getInstance(type);
    handler.enabled = true;
    handler.postConfigurable();
    return handler;
  }

  private String v2Log(String expected) throws Exception {
    Path log = muleHome.resolve("logs/_v2_metric.log");
    for (int i = 0; i < 50 && !(Files.exists(log) && Files.readString(log).contains(expected)); i++) {
      Thread.sleep(100);
    }
    return Files.readString(log);
  }

  @Test
  void appStatsOfAnAppBecomeAnAppStatsBatch() throws Exception {
    AppStatsHandler handler = handler(AppStatsHandler.class);
    GroupedApplicationsMetrics metrics = new GroupedApplicationsMetrics(List.of(new ApplicationMetrics("orders-app",
        List.of(new Metric("messageCount", 3, 1000L), new Metric("errorCount", 1, 1000L)))));
    assertFalse(handler.handle(metrics), "no Mule version yet");

    handler.setMuleVersion("3.9.1");
    assertTrue(handler.handle(metrics));
    String log = v2Log("\"type\":\"app_stats\"");
    assertTrue(log.contains("\"app_id\":\"orders-app\""), log);
    assertTrue(log.contains("\"messageCount\":3"), log);
    assertTrue(log.contains("\"errorCount\":1"), log);
    assertTrue(log.contains("\"mule_ver\":\"3.9.1\""), log);
    assertTrue(log.contains("\"_time\":1000"), log);
  }

  @Test
  void jmxMetricsBecomeASystemMetricBatch() throws Exception {
    JMXMetricHandler handler = handler(JMXMetricHandler.class);
    assertTrue(handler.handle(new ArrayList<>(List.of(new Metric("java.lang:type=Threading:Thread Count", 12, null),
        new Metric("java.lang:type=GarbageCollector,name=PS Scavenge:GC PS Scavenge Collection Count", 5, null)))));
    String log = v2Log("\"type\":\"system_metric\"");
    assertTrue(log.contains("\"org_id\":\"org-1\""), log);
    assertTrue(log.contains("\"commited_virtual_memory_size\":"), log);
    assertTrue(log.contains("\"thread_count\":12"), log);
    assertTrue(log.contains("\"gc_parnew_collection_count\":5"), log);
  }

  @Test
  void gatewayHttpEventsBecomeApiMetricBatches() throws Exception {
    ApiGatewayHttpEventHandler handler = handler(ApiGatewayHttpEventHandler.class);
    HttpEvent event = HttpEventBuilder.create().setApiId(11L).setApiVersionId(12L).setApiName("orders")
        .setPath("/orders/7?expand=all").setVerb("GET").setClientIp("10.0.0.1").setRequestBytes(10)
        .setReceivedTs("2026-12-17T10:00:00.000Z").build();
    event.setStatusCode(200);
    event.setRepliedTs("2026-12-17T10:00:00.250Z");
    event.setRequestDisposition(RequestDisposition.PROCESSED);
    assertTrue(handler.handle(event));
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
    assertTrue(log.contains("\"path\":\"/orders/X\""), log);
    assertTrue(log.contains("\"remote_host\":\"10.0.0.1\""), log);
    assertTrue(log.contains("\"response_time.sum\":250"), log);
  }
}
