/*
 * End-to-end tests that run the collector service inside a Mule4Host test harness. They deploy
 * applications, fire Mule notifications into each app's listener registry, and check listener
 * registration, the header-injection policy and the lines written to the metric logs. Every test
 * builds its own host on the JUnit temp directory. The @AfterEach stops that host's service and
 * clears the header-injection-disabled property, so one test's state doesn't reach the next.
 */
package com.garletia.analytics.collector.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.agent.domain.monitoring.ApplicationMetrics;
import com.garletia.agent.domain.monitoring.GroupedApplicationsMetrics;
import com.garletia.agent.domain.monitoring.Metric;
import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.policy.PolicyUtils;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.extension.http.api.HttpRequestData;
import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.event.Event;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.notification.ConnectorMessageNotification;
import org.mule.runtime.api.notification.CustomNotification;
import org.mule.runtime.api.notification.ExtensionNotification;
import org.mule.runtime.api.notification.MessageProcessorNotification;
import org.mule.runtime.api.notification.NotificationListenerRegistry;
import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.deployment.model.api.application.Application;

class CollectorMule4Test {

  /** What the API gateway registers in an application for each API it manages. */
  public static class GatewayApi {
    public String getApiId() {
      return "777";
    }
  }

  /**
   * A fresh directory for each test, so logs and state from one host never mix with another's.
   */
  @TempDir
  Path muleHome;

  private Mule4Host host;

  @AfterEach
  void stop() {
    // The property is cleared even when a test fails before resetting it. The second test sets it
    // to true.
    host.service.stop();
    System.clearProperty(Configuration.PROPERTY_FLAG_DISABLE_HEADER_INJECTION);
  }

  @Test
  void startRegistersTheAppListenersStopRemovesThemAndDisablingStopsCollecting() throws Exception {
    host = new Mule4Host(muleHome);
    Application app = Mule4Host.application("orders-app");
    host.deploymentService.deploy(app);
    host.service.start();
    NotificationListenerRegistry listeners = Mule4Host.listeners(app);
    assertEquals(4, listeners.getListeners().size());

    // Disabling removes every listener from the registry, and re-enabling puts the four back. Apps
    // deployed afterwards also get listeners and exactly one policy.
    host.service.enable(false);
    assertTrue(listeners.getListeners().isEmpty());
    host.service.enable(true);
    assertEquals(4, listeners.getListeners().size());
    Application afterReEnable = Mule4Host.application("re-enabled-app");
    host.deploymentService.deploy(afterReEnable);
    assertEquals(4, Mule4Host.listeners(afterReEnable).getListeners().size());
    assertEquals(1, afterReEnable.getPolicyManager().getPolicies().size());

    // After stop, new deployments get no listeners, which shows the deployment listener itself was
    // removed.
    host.service.stop();
    assertTrue(listeners.getListeners().isEmpty());
    Application later = Mule4Host.application("later-app");
    host.deploymentService.deploy(later);
    assertTrue(Mule4Host.listeners(later).getListeners().isEmpty(), "no deployment listener after stop");
  }

  @Test
  void aDeployedAppGetsListenersTheHeaderPolicyAndItsApiIdsUnlessInjectionIsDisabled() throws Exception {
    host = new Mule4Host(muleHome);
    host.service.start();
    Application app = Mule4Host.application("orders-app", new GatewayApi());
    host.deploymentService.deploy(app);
    assertEquals(4, Mule4Host.listeners(app).getListeners().size());
    // The expected policy maps the x-anypnt-app-worker header to the hash that Configuration
    // derives from the app name.
    String workerHash = host.injector.getInstance(Configuration.class).generateWorkerHash("orders-app");
    assertEquals(Map.of(PolicyUtils.HEADER_INJECTION_POLICY_ID, Map.of("x-anypnt-app-worker", workerHash)),
        app.getPolicyManager().getPolicies());

    // A single messageCount metric for the app is enough to produce an app_stats line with the api
    // id taken from GatewayApi.
    host.injector.getInstance(AppStatsHandler.class).handle(new GroupedApplicationsMetrics(List.of(
        new ApplicationMetrics("orders-app", List.of(new Metric("messageCount", 2, 1000L))))));
    String stats = host.log("_v2_metric.log", "app_stats");
    assertTrue(stats.contains("\"api_ids\":\"777\"") && stats.contains("\"mule_ver\":\"4.4.0\""), stats);

    // Undeploying clears the deployed flag. Redeploying under the same name must register
    // listeners again, which the custom metric reaching _metric.log proves.
    host.deploymentService.undeploy("orders-app");
    assertFalse(host.injector.getInstance(Configuration.class).isAppDeployed("orders-app"));
    Application redeployed = Mule4Host.application("orders-app");
    host.deploymentService.deploy(redeployed);
    // This action id has to equal the handler's custom metric id, or the listener ignores the
    // notification and no line is written.
    Mule4Host.listeners(redeployed).fireNotification(new CustomNotification(Map.of("metric_name", "redeployed",
        "facts", Map.of("amount", 1)), 703591261));
    host.log("_metric.log", "metric_name=redeployed");

    // The property is set before the new host starts, under its own home directory, so header
    // injection is off from the first deployment and no policy is added.
    System.setProperty(Configuration.PROPERTY_FLAG_DISABLE_HEADER_INJECTION, "true");
    host.service.stop();
    host = new Mule4Host(muleHome.resolve("disabled"));
    host.service.start();
    Application other = Mule4Host.application("orders-app");
    host.deploymentService.deploy(other);
    assertTrue(other.getPolicyManager().getPolicies().isEmpty());
  }

  @Test
  void anInboundRequestGivesAnInboundMetric() throws Exception {
    host = new Mule4Host(muleHome);
    host.service.start();
    Application app = Mule4Host.application("orders-app");
    host.deploymentService.deploy(app);
    Component listener = Mule4Host.component("orders-flow", "source", "http", "listener");
    String id = Mule4Host.contextId();
    Mule4Host.listeners(app).fireNotification(new ConnectorMessageNotification(
        Mule4Host.event(id, Mule4Host.request("/api/orders"), null), listener, 801));
    Mule4Host.listeners(app).fireNotification(new ConnectorMessageNotification(
        Mule4Host.event(id, null, new Authentication(Map.of("clientId", "client-9"))), listener, 805));

    String line = host.log("_metric.log", "app_inbound_metric");
    for (String tag : List.of("flow_id=orders-flow", "endpoint=/api/orders", "response_type=OK", "remote_host=10.0.0.7",
        "host_header=localhost:8081", "protocol=http", "client_id=client-9", "app_id=orders-app")) {
      assertTrue(line.contains(tag), tag + " in " + line);
    }
  }

  @Test
  void anHttpRequestStartAndItsPostInvokeGiveOneOutboundMetricAndCoreComponentsNone() throws Exception {
    host = new Mule4Host(muleHome);
    host.service.start();
    Application app = Mule4Host.application("orders-app");
    host.deploymentService.deploy(app);
    NotificationListenerRegistry listeners = Mule4Host.listeners(app);
    Event event = Mule4Host.event(Mule4Host.contextId(), null, null);
    Component request = Mule4Host.component("orders-flow", "processors/1", "http", "request");
    listeners.fireNotification(new ExtensionNotification(event, request, () -> "REQUEST_START",
        new TypedValue<>(new HttpRequestData("http://inventory:8080/stock"), OptionalLong.empty())));
    listeners.fireNotification(new MessageProcessorNotification(event, request, 1601, null));
    listeners.fireNotification(new MessageProcessorNotification(event, request, 1602, null));
    Component select = Mule4Host.component("orders-flow", "processors/2", "db", "select");
    listeners.fireNotification(new MessageProcessorNotification(event, select, 1601, null));
    listeners.fireNotification(new MessageProcessorNotification(event, select, 1602, new IllegalStateException("down")));
    Component logger = Mule4Host.component("orders-flow", "processors/3", "mule", "logger");
    listeners.fireNotification(new MessageProcessorNotification(event, logger, 1601, null));
    listeners.fireNotification(new MessageProcessorNotification(event, logger, 1602, null));

    String log = host.log("_metric.log", "remote_host=Database");
    List<String> lines = log.lines().filter(l -> l.startsWith("app_outbound_metric")).toList();
    assertEquals(2, lines.size(), log);
    String http = lines.stream().filter(l -> l.contains("endpoint_type=http")).findFirst().orElseThrow();
    // A response_time.count of 1 shows that the REQUEST_START and the post-invoke were paired into
    // one measurement.
    for (String tag : List.of("remote_host=inventory", "remote_port=8080", "endpoint=/stock", "response_type=OK", "response_time.count=1")) {
      assertTrue(http.contains(tag), tag + " in " + http);
    }
    String db = lines.stream().filter(l -> l.contains("endpoint_type=db")).findFirst().orElseThrow();
    assertTrue(db.contains("response_type=FAILED") && db.contains("operation=select"), db);
  }

  @Test
  void customMetricsAreWritten() throws Exception {
    host = new Mule4Host(muleHome);
    host.service.start();
    Application app = Mule4Host.application("orders-app");
    host.deploymentService.deploy(app);
    Mule4Host.listeners(app).fireNotification(new CustomNotification(Map.of("metric_name", "orders_placed",
        "dimensions", Map.of("region", Map.of("value", "eu")), "facts", Map.of("amount", 3)), 703591261));
    String line = host.log("_metric.log", "custom_metric");
    assertTrue(line.contains("metric_name=orders_placed") && line.contains("region=eu") && line.contains("amount.sum=3.0"), line);
  }
}
