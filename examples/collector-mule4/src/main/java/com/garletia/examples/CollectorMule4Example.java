/*
 * Runs the collector plug-in with a Mule 4 application and prints what it produced. main creates
 * an empty temporary Mule home, sets the identity properties, obtains and configures the
 * CollectorAgentService and its handlers, and starts it with a deployment service. It then deploys
 * an application whose registry holds a notification listener registry and prints the policies the
 * application got. Through that registry it fires the request, an outbound call, a custom metric
 * and the response, all sharing one event id. It then sends app stats to the matching handler,
 * waits, prints the files in logs and stops.
 */
package com.garletia.examples;

import com.garletia.agent.configuration.ComponentConfigurator;
import com.garletia.agent.domain.monitoring.ApplicationMetrics;
import com.garletia.agent.domain.monitoring.GroupedApplicationsMetrics;
import com.garletia.agent.domain.monitoring.Metric;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.analytics.collector.agent.AppStatsHandler;
import com.garletia.analytics.collector.agent.CollectorAgentService;
import com.garletia.analytics.collector.agent.ModuleProvider;
import com.garletia.analytics.collector.config.model.RuntimeConfig;
import com.google.inject.Guice;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.stream.Stream;

import org.mule.extension.http.api.HttpRequestAttributes;
import org.mule.extension.http.api.HttpRequestData;
import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.component.TypedComponentIdentifier;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.event.Event;
import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.notification.ConnectorMessageNotification;
import org.mule.runtime.api.notification.CustomNotification;
import org.mule.runtime.api.notification.ExtensionNotification;
import org.mule.runtime.api.notification.MessageProcessorNotification;
import org.mule.runtime.api.notification.NotificationListenerRegistry;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.module.deployment.api.DeploymentService;

/**
 * Does the part of the Mule 4 runtime and its monitoring agent for the collector plug-in, as a
 * hybrid runtime: creates the plug-in through its module, configures and starts it, deploys one
 * application, lets it receive an HTTP request, send one and publish a custom metric, hands the
 * agent's app stats to the handler, and prints the policy the application got and what the
 * collector wrote.
 */
public class CollectorMule4Example {

  public static void main(String[] args) throws Exception {
    // Nothing is copied into this home, so the logs directory listed at the end exists only if the
    // run created it.
    Path muleHome = Files.createTempDirectory("mule-home");
    System.setProperty("mule.home", muleHome.toString());
    System.setProperty("__internal.organization.id", "org-1");
    System.setProperty("environment.id", "env-1");
    System.setProperty("__internal.server.id", "server-1");

    CollectorAgentService service = Guice.createInjector(new ModuleProvider()).getInstance(CollectorAgentService.class);
    // Only the aggregation interval is set, with no harvester.
    RuntimeConfig runtimeConfig = new RuntimeConfig();
    runtimeConfig.setAggregationTimeInterval(1000);
    ComponentConfigurator.configure(service, Map.of("runtimeConfig", runtimeConfig));
    for (InternalMessageHandler<?> handler : service.getInternalHandlers()) {
      ComponentConfigurator.configure(handler, Collections.emptyMap());
    }
    DeploymentService deploymentService = new DeploymentService();
    // Unlike the Mule 3 example, the service starts here before any application is deployed.
    service.setDeploymentService(deploymentService);
    service.start();

    // the runtime deploys an application, with its notification listener registry
    Registry registry = new Registry();
    // Registered in the application's registry, and every notification below is fired through this
    // same object.
    NotificationListenerRegistry notifications = new NotificationListenerRegistry();
    registry.registerObject(notifications);
    Application app = new Application("orders-app", registry, CollectorMule4Example.class.getClassLoader());
    deploymentService.deploy(app);
    // Read after deploy, so it shows whatever policies deployment attached.
    System.out.println("policies of orders-app: " + app.getPolicyManager().getPolicies());

    // an HTTP request comes in; the flow calls another service and publishes a custom metric
    String eventId = UUID.randomUUID().toString();
    MultiMap<String, String> headers = new MultiMap<>();
    headers.put("host", "localhost:8081");
    // The remote address keeps its leading slash and port.
    Event request = event(eventId, new HttpRequestAttributes(headers, "GET", "HTTP", "/api/orders/42", "/api/orders/42",
        "/10.0.0.7:51000"));
    Component listener = component("orders-flow", "source", "http", "listener");
    notifications.fireNotification(new ConnectorMessageNotification(request, listener, 801));
    Component requester = component("orders-flow", "processors/1", "http", "request");
    // An extension notification with the action REQUEST_START carries the outbound URL as
    // HttpRequestData; the processor notification after the 30 ms sleep closes it for the same
    // requester.
    notifications.fireNotification(new ExtensionNotification(request, requester, () -> "REQUEST_START",
        new TypedValue<>(new HttpRequestData("http://inventory:8080/stock/42"), OptionalLong.empty())));
    Thread.sleep(30);
    notifications.fireNotification(new MessageProcessorNotification(request, requester, 1602, null));
    notifications.fireNotification(new CustomNotification(Map.of("metric_name", "orders_placed",
        "dimensions", Map.of("region", Map.of("value", "eu")), "facts", Map.of("amount", 99.5)), 703591261));
    // The response event has no attributes, only the shared event id.
    notifications.fireNotification(new ConnectorMessageNotification(event(eventId, null), listener, 805));

    for (InternalMessageHandler<?> handler : service.getInternalHandlers()) {
      // Only the AppStatsHandler is fed; any other handler receives nothing.
      if (handler instanceof AppStatsHandler) {
        ((AppStatsHandler) handler).handle(new GroupedApplicationsMetrics(List.of(new ApplicationMetrics("orders-app",
            List.of(new Metric("messageCount", 1, System.currentTimeMillis()))))));
      }
    }

    // Longer than the 1000 aggregation interval set above.
    Thread.sleep(2500);
    try (Stream<Path> logs = Files.list(muleHome.resolve("logs"))) {
      for (Path log : (Iterable<Path>) logs.sorted()::iterator) {
        System.out.println("== " + log);
        System.out.println(Files.readString(log));
      }
    }
    service.stop();
    System.exit(0);
  }

  /**
   * The payload declares no length; the caller supplies the attributes.
   */
  private static Event event(String id, Object attributes) {
    return new Event(new EventContext(id), new Message(new TypedValue<>("payload", OptionalLong.empty()),
        new TypedValue<>(attributes, OptionalLong.empty())), null, null);
  }

  /**
   * The component's location is the flow name and the location joined by a slash, with the given
   * namespace and name as its identifier.
   */
  private static Component component(String flow, String location, String namespace, String name) {
    ComponentLocation componentLocation = new ComponentLocation(flow + "/" + location, flow,
        new TypedComponentIdentifier(new ComponentIdentifier(namespace, name)));
    return () -> componentLocation;
  }
}
