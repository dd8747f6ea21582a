/*
 * Exercises the collector plug-in end to end against a simulated Mule 3 host. Each test builds a
 * Mule3Host in a temporary Mule home, deploys one or more application contexts, fires runtime
 * notifications at them and then polls the written log files for the expected metric lines. The
 * number of listeners on an app's notification manager shows whether the collector is attached:
 * three while collecting, none after disabling, stopping or undeploying. The host lives in a field
 * so the AfterEach method can stop whichever service a test ended with, and it clears the system
 * property flags the tests set.
 */
package com.garletia.analytics.collector.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.agent.domain.monitoring.ApplicationMetrics;
import com.garletia.agent.domain.monitoring.GroupedApplicationsMetrics;
import com.garletia.agent.domain.monitoring.Metric;
import com.garletia.agent.services.application.properties.ConfiguredApplicationPropertiesService;
import com.garletia.analytics.collector.config.Configuration;

import java.math.BigDecimal;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.construct.Pipeline;
import org.mule.api.transport.PropertyScope;
import org.mule.context.notification.ConnectorMessageNotification;
import org.mule.context.notification.CustomNotification;
import org.mule.context.notification.MessageProcessorNotification;
import org.mule.management.stats.FlowConstructStatistics;
import org.mule.module.http.internal.request.DefaultHttpRequester;
import org.mule.module.launcher.application.Application;

class CollectorMule3Test {

  /** What the API gateway registers in an application for each API it manages. */
  public static class GatewayApi {
    /**
     * A public getApiId is what makes a registry object count as a gateway API, so registering
     * this object gives the app the id "12345" that the stats line must carry.
     */
    public String getApiId() {
      return "12345";
    }
  }

  /**
   * JUnit gives each test a fresh directory. Tests that need a second host resolve a subdirectory
   * of it, because a host cannot be built twice in the same Mule home.
   */
  @TempDir
  Path muleHome;

  /**
   * Reassigned when a test swaps hosts, so it always holds the host the AfterEach method must
   * stop.
   */
  private Mule3Host host;

  @AfterEach
  void stop() {
    host.service.stop();
    // Properties that Mule3Host sets itself are not cleared here, because each new host sets them
    // again before its injector is built.
    System.clearProperty(Configuration.PROPERTY_FLAG_DISABLE_HEADER_INJECTION);
    System.clearProperty(Configuration.PROPERTY_FLAG_ENABLE_RAML_BASED_ENDPOINT_NORMALIZATION);
    System.clearProperty(Configuration.PROPERTY_CLOUDHUB_ORG_ID);
    System.clearProperty(Configuration.PROPERTY_FLAG_ENABLE_AGENT);
    System.clearProperty("fullDomain");
  }

  @Test
  void startRegistersTheAppListenersStopRemovesThemAndDisablingStopsCollecting() throws Exception {
    host = new Mule3Host(muleHome);
    MuleContext app = host.startWith("orders-app");
    // Three listeners per collected app. Later assertions compare against this count after
    // enabling and after redeploying.
    assertEquals(3, app.getNotificationManager().getListeners().size());

    host.service.enable(false);
    assertTrue(app.getNotificationManager().getListeners().isEmpty());
    // This request is fired while no listener is attached, so no metric line may ever name
    // /disabled.
    Mule3Host.request(app, Mule3Host.flow("orders-flow", "/*"), "/disabled", 200);

    host.service.enable(true);
    assertEquals(3, app.getNotificationManager().getListeners().size());
    Mule3Host.request(app, Mule3Host.flow("orders-flow", "/*"), "/enabled", 200);
    // The /disabled request was fired before the /enabled one. Reading the file only after the
    // later line appears gives any line for the earlier request the chance to be written first.
    assertFalse(host.log("_metric.log", "endpoint=/enabled").contains("/disabled"));

    host.service.stop();
    assertTrue(app.getNotificationManager().getListeners().isEmpty());
    // The writer is written to directly after stop. The next line requires that _metric.log never
    // receives the text, so a stopped service writes nothing through it.
    host.injector.getInstance(com.garletia.analytics.collector.log.MetricLogWriter.class).write("after stop");
    assertFalse(Files.readString(muleHome.resolve("logs/_metric.log")).contains("after stop"));
  }

  @Test
  void aSecondAppIsCollectedWithItsPropertiesAndApiIdsUntilUndeployed() throws Exception {
    host = new Mule3Host(muleHome);
    host.startWith("orders-app");
    // Properties for billing-app come from three sources: this agent config file, the properties
    // service below, and the app's own registry. All three must end up merged.
    Files.writeString(muleHome.resolve("conf/agent-apps.yml"), "services:\n  mule.agent.application.properties.service:\n"
        + "    applicationPropertiesConfigurations:\n    - applicationName: billing-app\n      properties:\n"
        + "        anypoint.platform.visualizer.owner: finance\n");
    Properties agentProperties = new Properties();
    agentProperties.setProperty("anypoint.platform.visualizer.tier", "gold");
    host.injector.getInstance(ConfiguredApplicationPropertiesService.class).setPropertiesForApplication("billing-app", agentProperties);
    MuleContext billing = host.application("billing-app");
    billing.getRegistry().registerObject("anypoint.platform.visualizer.layer", "system");
    billing.getRegistry().registerObject("api", new GatewayApi());

    // Deployed after start, so only the deployment listener added by start can attach the
    // collector to this app.
    host.deploymentService.deploy(new Application("billing-app", billing));
    assertEquals(3, billing.getNotificationManager().getListeners().size());
    AppStatsHandler appStats = host.injector.getInstance(AppStatsHandler.class);
    // One messageCount metric for billing-app is enough to make the stats handler write a v2 line,
    // and the line is tagged with the API ids and version gathered on deployment.
    appStats.handle(new GroupedApplicationsMetrics(List.of(new ApplicationMetrics("billing-app",
        List.of(new Metric("messageCount", 5, 1000L))))));
    String stats = host.log("_v2_metric.log", "\"app_id\":\"billing-app\"");
    assertTrue(stats.contains("\"api_ids\":\"12345\"") && stats.contains("\"mule_ver\":\"3.9.1\""), stats);
    // Each source's anypoint.platform.visualizer. prefix becomes viz., so
    // anypoint.platform.visualizer.layer from the registry turns into viz.layer with value system.
    assertEquals(Map.of("viz.layer", "system", "viz.tier", "gold", "viz.owner", "finance"),
        host.injector.getInstance(Configuration.class).getVisualizerProperties("billing-app"));

    host.deploymentService.undeploy("billing-app");
    // Undeployment must both drop the deployed flag and forget the app's merged properties.
    assertFalse(host.injector.getInstance(Configuration.class).isAppDeployed("billing-app"));
    assertTrue(host.injector.getInstance(Configuration.class).getVisualizerProperties("billing-app").isEmpty());
  }

  @Test
  void onCloudHubAnUndeployedAppStopsBeingCollectedUntilRedeployed() throws Exception {
    // Set before the host is created, so its injector and configuration are built with the
    // CloudHub settings in place.
    System.setProperty(Configuration.PROPERTY_CLOUDHUB_ORG_ID, "org-1");
    System.setProperty(Configuration.PROPERTY_FLAG_ENABLE_AGENT, "true");
    System.setProperty("fullDomain", "orders.cloudhub.io");
    host = new Mule3Host(muleHome);
    MuleContext old = host.startWith("orders-app");
    Mule3Host.request(old, Mule3Host.flow("orders-flow", "/*"), "/deployed", 200);
    // Waiting here proves the app was collected before it is undeployed, so the later absence of
    // lines shows the effect of undeployment.
    host.log("_metric.log", "endpoint=/deployed");

    host.deploymentService.undeploy("orders-app");
    assertTrue(old.getNotificationManager().getListeners().isEmpty());
    Mule3Host.request(old, Mule3Host.flow("orders-flow", "/*"), "/undeployed", 200);
    old.fireNotification(new CustomNotification(Map.of("metric_name", "after_undeploy", "facts", Map.of("amount", 1)), 703591261));

    // A fresh context under the same name stands for the redeployed app. The old context stays
    // detached.
    MuleContext redeployed = host.application("orders-app");
    host.deploymentService.deploy(new Application("orders-app", redeployed));
    assertEquals(3, redeployed.getNotificationManager().getListeners().size());
    Mule3Host.request(redeployed, Mule3Host.flow("orders-flow", "/*"), "/redeployed", 200);
    String log = host.log("_metric.log", "endpoint=/redeployed");
    // On CloudHub the app id in metrics comes from fullDomain, orders.cloudhub.io, not from the
    // artifact name orders-app.
    assertTrue(log.contains("app_id=orders.cloudhub.io"), log);
    assertFalse(log.contains("/undeployed") || log.contains("after_undeploy"), log);
  }

  @Test
  void anInboundRequestGivesAnInboundMetric() throws Exception {
    host = new Mule3Host(muleHome);
    MuleContext app = host.startWith("orders-app");
    Mule3Host.request(app, Mule3Host.flow("orders-flow", "/api/*"), "/api/orders", 200);
    String line = host.log("_metric.log", "app_inbound_metric");
    for (String tag : List.of("flow_id=orders-flow", "endpoint=/api/orders", "response_type=OK", "remote_host=10.0.0.7",
        "endpoint_type=http", "app_id=orders-app", "org_id=org-1", "response_time.count=1")) {
      assertTrue(line.contains(tag), tag + " in " + line);
    }
  }

  @Test
  void anOutboundCallGivesAnOutboundMetricAndCarriesTheWorkerHeader() throws Exception {
    host = new Mule3Host(muleHome);
    MuleContext app = host.startWith("orders-app");
    Pipeline flow = Mule3Host.flow("orders-flow", "/*");
    MuleMessage message = new MuleMessage("payload");
    MuleEvent event = new MuleEvent(message, flow, URI.create("http://localhost:8081"));
    DefaultHttpRequester requester = new DefaultHttpRequester("/");
    // The connector notification carrying the outbound URL is framed by two processor
    // notifications on the same requester and processor path. Together they yield one outbound
    // call.
    app.fireNotification(new MessageProcessorNotification(event, requester, "/orders-flow/processors/0", 1601, null));
    app.fireNotification(new ConnectorMessageNotification(message, flow, "http://inventory:8080/stock", 804));
    app.fireNotification(new MessageProcessorNotification(event, requester, "/orders-flow/processors/0", 1602, null));

    String line = host.log("_metric.log", "app_outbound_metric");
    for (String tag : List.of("remote_host=inventory", "remote_port=8080", "endpoint=/stock", "response_type=OK", "flow_id=orders-flow")) {
      assertTrue(line.contains(tag), tag + " in " + line);
    }
    // an endpoint with no port is recorded with its scheme's default port
    MuleMessage payment = new MuleMessage("payload");
    MuleEvent paymentEvent = new MuleEvent(payment, flow, URI.create("http://localhost:8081"));
    app.fireNotification(new MessageProcessorNotification(paymentEvent, requester, "/orders-flow/processors/1", 1601, null));
    app.fireNotification(new ConnectorMessageNotification(payment, flow, "https://payments/charge", 804));
    app.fireNotification(new MessageProcessorNotification(paymentEvent, requester, "/orders-flow/processors/1", 1602, null));
    // The log already holds the inventory line, so the line for payments is picked out by its
    // host.
    String paymentLine = host.log("_metric.log", "remote_host=payments").lines().filter(l -> l.contains("remote_host=payments")).findFirst().get();
    // The trailing comma pins the value to exactly 443, so a longer port such as 4430 would not
    // pass.
    assertTrue(paymentLine.contains("remote_port=443,"), paymentLine);

    String workerHash = host.injector.getInstance(Configuration.class).generateWorkerHash("orders-app");
    // The worker header is put on the outbound properties of the message that went through the
    // requester. Its value must match the hash generated for the app id.
    assertEquals(workerHash, message.getOutboundProperty("x-anypnt-app-worker"));

    // Set before the second host exists, so that host's configuration starts with header injection
    // off.
    System.setProperty(Configuration.PROPERTY_FLAG_DISABLE_HEADER_INJECTION, "true");
    Mule3Host other = new Mule3Host(muleHome.resolve("other"));
    // Stopped here because the AfterEach method stops only the host left in the field.
    host.service.stop();
    host = other;
    MuleContext otherApp = host.startWith("orders-app");
    MuleMessage notInjected = new MuleMessage("payload");
    otherApp.fireNotification(new MessageProcessorNotification(new MuleEvent(notInjected, flow, null), requester, "/p", 1601, null));
    assertNull(notInjected.getOutboundProperty("x-anypnt-app-worker"));
  }

  @Test
  void customMetricsAreWrittenAndMalformedOnesRefused() throws Exception {
    host = new Mule3Host(muleHome);
    MuleContext app = host.startWith("orders-app");
    // A dimension is given as a map holding a value, so region maps to {value: eu} and is logged
    // as region=eu. The integer fact 10 is logged as the sum 10.0.
    app.fireNotification(new CustomNotification(Map.of("metric_name", "orders_placed",
        "dimensions", Map.of("region", Map.of("value", "eu")), "facts", Map.of("amount", 10)), 703591261));
    String line = host.log("_metric.log", "custom_metric");
    assertTrue(line.contains("metric_name=orders_placed") && line.contains("region=eu") && line.contains("amount.sum=10.0"), line);
    // any number is a fact value, as the first metric of a name tells
    app.fireNotification(new CustomNotification(Map.of("metric_name", "refunds", "facts", Map.of("amount", new BigDecimal("2.5"))), 703591261));
    assertTrue(host.log("_metric.log", "metric_name=refunds").contains("amount.sum=2.5"));

    CustomMetricHandler handler = host.injector.getInstance(CustomMetricHandler.class);
    // logMetric returns false when it refuses a metric. The three calls cover a missing name, a
    // non-numeric fact and a payload that is not a map.
    assertFalse(handler.logMetric(Map.of("facts", Map.of("amount", 1)), "orders-app"), "no name");
    assertFalse(handler.logMetric(Map.of("metric_name", "orders_placed", "facts", Map.of("amount", "ten")), "orders-app"));
    assertFalse(handler.logMetric("not a map", "orders-app"));
  }

  @Test
  void theHarvesterGetsItsFilesOnAHybridRuntimeAndLosesTheAppsAtUndeployment() throws Exception {
    host = new Mule3Host(muleHome);
    host.startWith("orders-app");
    Path config = muleHome.resolve("am/config");
    // filebeat.yml is written from the harvester config files that Mule3Host passes in its
    // RuntimeConfig.
    assertTrue(Files.readString(config.resolve("filebeat.yml")).contains("output.logstash"));
    // The prospector for the metric log names the log's absolute path inside this Mule home.
    assertTrue(Files.readString(config.resolve("prospectors/_metric.yml")).contains(muleHome.resolve("logs/_metric.log").toString()));
    assertTrue(Files.exists(config.resolve("prospectors/_raw_api_metric.yml")));
    String appInput = Files.readString(config.resolve("prospectors/orders-app.yml"));
    // Each deployed app gets its own prospector, which reads the app log file that
    // Mule3Host.application sets up.
    assertTrue(appInput.contains("mule-app-orders-app.log") && appInput.contains("application_id: orders-app"), appInput);

    host.deploymentService.undeploy("orders-app");
    assertFalse(Files.exists(config.resolve("prospectors/orders-app.yml")));
  }

  @Test
  void responsesJoinTheirRequestAndFailuresAreCounted() throws Exception {
    host = new Mule3Host(muleHome);
    MuleContext app = host.startWith("orders-app");
    Pipeline flow = Mule3Host.flow("orders-flow", "/*");
    // the answer is a new message correlated with the request's id, plus a suffix
    MuleMessage request = new MuleMessage("payload");
    request.setProperty("http.request.path", "/correlated", PropertyScope.INBOUND);
    // Received without a remote address, unlike Mule3Host.request. The answer at 229 is a separate
    // message.
    app.fireNotification(new ConnectorMessageNotification(request, flow, "http://localhost:8081", 801));
    MuleMessage response = new MuleMessage("answer", null, request.getUniqueId() + "-1");
    app.fireNotification(new ConnectorMessageNotification(response, flow, "http://localhost:8081", 806));
    Mule3Host.request(app, flow, "/server-error", 503);

    String log = host.log("_metric.log", "endpoint=/server-error");
    // Status 503 gives response_type=FAILED.
    assertTrue(log.contains("response_type=FAILED"), log);
    String correlated = host.log("_metric.log", "endpoint=/correlated");
    // host.log has already ensured at least one /correlated line, so allMatch cannot pass on an
    // empty set. Every such line must be FAILED.
    assertTrue(correlated.lines().filter(l -> l.contains("endpoint=/correlated")).allMatch(l -> l.contains("response_type=FAILED")), correlated);
  }

  @Test
  void endpointsFollowTheRamlTemplatesWhileNormalizationIsOn() throws Exception {
    // Each setting gets its own host in its own subdirectory ("true" or "false"), so the two runs
    // never share log files.
    for (boolean normalization : new boolean[] {true, false}) {
      System.setProperty(Configuration.PROPERTY_FLAG_ENABLE_RAML_BASED_ENDPOINT_NORMALIZATION, String.valueOf(normalization));
      if (host != null) {
        host.service.stop();
      }
      host = new Mule3Host(muleHome.resolve(String.valueOf(normalization)));
      MuleContext app = host.application("orders-app");
      // A flow statistics entry named like get:/orders/{id}:api-config supplies the path template.
      // It must be added before deployment, which is why this loop does by hand what startWith
      // does.
      app.getStatistics().add(new FlowConstructStatistics("get:/orders/{id}:api-config"));
      host.deploymentService.deploy(new Application("orders-app", app));
      host.service.setDeploymentService(host.deploymentService);
      host.service.start();
      Mule3Host.request(app, Mule3Host.flow("orders-flow", "/api/*"), "/api/orders/abc", 200);
      // With normalization on, the abc segment matched by {id} is logged as X. With it off, the
      // raw path is kept.
      String endpoint = normalization ? "endpoint=/api/orders/X" : "endpoint=/api/orders/abc";
      // host.log fails the test if the expected endpoint never appears, so this call is the
      // assertion.
      host.log("_metric.log", endpoint);
    }
  }
}
