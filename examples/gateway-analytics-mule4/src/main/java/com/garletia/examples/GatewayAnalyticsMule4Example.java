/*
 * Registers the extension for an artifact's customization service and prints what it added, then
 * deploys one API on orders-app/orders-flow and builds the cache manager and an event handler for
 * that artifact. Two requests are fed to the handler's listener, each as a pair of notifications
 * sharing one event id, and a policy violation is recorded against the second id before it runs.
 * Pollers on the cache manager's cloud caches then run for a fixed sleep, the events the platform
 * client received are printed, and the status API is asked about a deployed flow and one that was
 * never deployed.
 */
package com.garletia.examples;

import com.garletia.anypoint.backoff.scheduler.factory.VariableExecutorBackoffSchedulerFactory;
import com.garletia.mule.runtime.gw.analytics.AnalyticsCoreExtension;
import com.garletia.mule.runtime.gw.analytics.AnalyticsEventHandlerManager;
import com.garletia.mule.runtime.gw.analytics.AnalyticsPollersManager;
import com.garletia.mule.runtime.gw.analytics.api.DefaultGatewayAnalytics;
import com.garletia.mule.runtime.gw.analytics.cache.AnalyticsEventCacheManager;
import com.garletia.mule.runtime.gw.analytics.notification.AnalyticsConnectorMessageNotificationListener;
import com.garletia.mule.runtime.gw.api.analytics.PolicyViolation;
import com.garletia.mule.runtime.gw.api.events.collector.service.EventsCollectorService;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.config.AnalyticsConfiguration;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiKey;
import com.garletia.mule.runtime.gw.model.TrackingInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;

import org.mule.extension.http.api.HttpRequestAttributes;
import org.mule.extension.http.api.HttpResponseAttributes;
import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.component.TypedComponentIdentifier;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.config.custom.CustomizationService;
import org.mule.runtime.api.event.Event;
import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.notification.ConnectorMessageNotification;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;

/**
 * Shows the Mule 4 gateway analytics extension refused by the gateway's entitlement check, then
 * does the host's part behind it: the handler of an application with its caches, two requests
 * (one plain, one blocked by a policy at the edge), one run of the pollers, and the status API.
 */
public class GatewayAnalyticsMule4Example {

  /**
   * Every notification uses this listener source in orders-flow, the same flow the API is deployed
   * on and the first status query names.
   */
  private static final Component SOURCE = () -> new ComponentLocation("orders-flow/source", "orders-flow",
      new TypedComponentIdentifier(new ComponentIdentifier("http", "listener")));

  public static void main(String[] args) throws Exception {
    Path muleHome = Files.createTempDirectory("mule-home");
    // The .mule folder is created up front under the new mule.home, and both properties are set
    // before any analytics object is built.
    Files.createDirectories(muleHome.resolve(".mule"));
    System.setProperty("mule.home", muleHome.toString());
    System.setProperty("anypoint.platform.analytics_push_freq", "1");

    AnalyticsCoreExtension extension = new AnalyticsCoreExtension();
    extension.setContainerClassLoader(new ArtifactClassLoader(GatewayAnalyticsMule4Example.class.getClassLoader()));
    CustomizationService customizationService = new CustomizationService();
    extension.onArtifactCreated("orders-app", customizationService);
    System.out.println(extension.getName() + " registered for orders-app: " + customizationService.getServices().keySet());

    // behind the entitlement check
    ApiService apiService = new ApiService();
    // Deploys the API under orders-app and orders-flow, the names the handler and the first status
    // query use.
    apiService.deploy("orders-app", "orders-flow", null,
        new Api(new ApiKey(11L), new TrackingInfo(true, "org-1", 110L, "orders", "v1", "orders-instance")));
    EventsCollectorService eventsCollector = new EventsCollectorService();
    AnalyticsConfiguration configuration = new AnalyticsConfiguration();
    AnalyticsEventCacheManager cacheManager = new AnalyticsEventCacheManager(configuration);
    // Initialised before the handler manager receives it and before its cloud caches are read for
    // the pollers.
    cacheManager.initialise();
    AnalyticsEventHandlerManager handlers = new AnalyticsEventHandlerManager(apiService, cacheManager, eventsCollector,
        false, false, Optional.empty());
    AnalyticsConnectorMessageNotificationListener listener =
        new AnalyticsConnectorMessageNotificationListener(handlers.create("orders-app"));

    request(listener, UUID.randomUUID().toString(), 200, new MultiMap<>());
    // The violation is stored under the very id that both notifications of the blocked request
    // carry as their event context id, and it is stored before they fire.
    String blocked = UUID.randomUUID().toString();
    eventsCollector.addPolicyViolation(blocked, new PolicyViolation(7, "DDOS"));
    // This map becomes the headers of the blocked response, and the same object is printed
    // afterwards, so it shows whatever was put into it while the notifications were handled.
    MultiMap<String, String> responseHeaders = new MultiMap<>();
    request(listener, blocked, 429, responseHeaders);
    System.out.println("response headers of the blocked request: " + responseHeaders);

    ApiPlatformClient platform = new ApiPlatformClient();
    AnalyticsPollersManager pollers = new AnalyticsPollersManager(configuration, cacheManager.getCloudCaches().get(),
        platform, new VariableExecutorBackoffSchedulerFactory());
    // Both pollers are scheduled, the main thread sleeps 1.5 seconds to let them run, and shutdown
    // stops them before the posted events are read.
    pollers.scheduleAnalyticsRunnable();
    pollers.schedulePolicyViolationsRunnable();
    Thread.sleep(1500);
    pollers.shutdown();
    System.out.println("the platform received:");
    platform.getPostedEvents().forEach(event -> System.out.println("  " + event));

    DefaultGatewayAnalytics analytics = new DefaultGatewayAnalytics(apiService);
    // orders-flow has a deployed API while health-flow was never deployed, so the two lines show
    // the status for each case.
    System.out.println(analytics.status("orders-app", "orders-flow"));
    System.out.println(analytics.status("orders-app", "health-flow"));
    cacheManager.dispose();
  }

  private static void request(AnalyticsConnectorMessageNotificationListener listener, String id, int status,
                              MultiMap<String, String> responseHeaders) {
    MultiMap<String, String> headers = new MultiMap<>();
    headers.put("user-agent", "curl/8.0");
    listener.onNotification(new ConnectorMessageNotification(event(id, new HttpRequestAttributes(headers, "GET", "http",
        "/orders/42", "/orders/42", "/10.0.0.7:51000")), SOURCE, 801));
    listener.onNotification(new ConnectorMessageNotification(event(id, new HttpResponseAttributes(status, responseHeaders)),
        SOURCE, 805));
  }

  /**
   * The event context id is the given id; the payload "{}" is declared with length 2, matching its
   * two characters, while the attributes carry no length.
   */
  private static Event event(String id, Object attributes) {
    return new Event(new EventContext(id), new Message(new TypedValue<>("{}", OptionalLong.of(2)),
        new TypedValue<>(attributes, OptionalLong.empty())), null, null);
  }
}
