/*
 * Exercises the Mule 4 analytics parts directly. Setup writes the analytics system properties,
 * deploys a tracked API 11 on orders-flow and an untracked API 12 on internal-flow, initialises
 * the cache manager, and builds the handler manager over the API service, caches and events
 * collector. Each request is two connector notifications with the same event id passed through a
 * listener built on the application's handler; finished requests are read back from the cloud
 * caches. Separate tests cover the pollers against a platform client whose status can be switched,
 * the status API, handler reuse, cache disposal, the error status mapper and the client IP
 * extractor. The system properties are JVM-wide and are set again before every test.
 */
package com.garletia.mule.runtime.gw.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.anypoint.backoff.scheduler.factory.VariableExecutorBackoffSchedulerFactory;
import com.garletia.mule.runtime.gw.analytics.api.DefaultGatewayAnalytics;
import com.garletia.mule.runtime.gw.analytics.cache.AnalyticsEventCacheManager;
import com.garletia.mule.runtime.gw.analytics.cache.AnalyticsEventCaches;
import com.garletia.mule.runtime.gw.analytics.extractor.DefaultClientIpExtractor;
import com.garletia.mule.runtime.gw.analytics.model.ErrorStatusCodeMapper;
import com.garletia.mule.runtime.gw.analytics.model.HttpRequestAttributes;
import com.garletia.mule.runtime.gw.analytics.notification.AnalyticsConnectorMessageNotificationListener;
import com.garletia.mule.runtime.gw.api.analytics.AnalyticsHttpEvent;
import com.garletia.mule.runtime.gw.api.analytics.AnalyticsStatus;
import com.garletia.mule.runtime.gw.api.analytics.PolicyViolation;
import com.garletia.mule.runtime.gw.api.events.collector.service.EventsCollectorService;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.config.AnalyticsConfiguration;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiKey;
import com.garletia.mule.runtime.gw.model.TrackingInfo;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.extension.http.api.HttpResponseAttributes;
import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.component.TypedComponentIdentifier;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.config.custom.CustomizationService;
import org.mule.runtime.api.event.Event;
import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.api.message.Error;
import org.mule.runtime.api.message.ErrorType;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.notification.ConnectorMessageNotification;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;

/**
 * The gateway's entitlement check refuses the extension (its own test shows it), so the others do
 * the host's part behind it: the cache manager, the handlers and their listener, the pollers and
 * the status API.
 */
class GatewayAnalyticsMule4Test {

  /**
   * All four settings below are system properties under this prefix, set before any
   * AnalyticsConfiguration is built.
   */
  private static final String PREFIX = "anypoint.platform.analytics_";
  /**
   * A component whose location names orders-flow, the flow deployed as tracked API 11, with an
   * http:listener identifier.
   */
  private static final Component SOURCE = () -> new ComponentLocation("orders-flow/source", "orders-flow",
      new TypedComponentIdentifier(new ComponentIdentifier("http", "listener")));

  @TempDir
  Path dir;

  private final ApiService apiService = new ApiService();
  /**
   * Holds policy violations keyed by event id; a finished violated request takes its entry away,
   * as the first event test asserts.
   */
  private final EventsCollectorService eventsCollector = new EventsCollectorService();
  private AnalyticsEventCacheManager cacheManager;
  private AnalyticsEventHandlerManager handlers;

  @BeforeEach
  void openCaches() {
    // Distinct files for regular events and policy violations; the dispose test checks that
    // events.db is gone afterwards.
    System.setProperty(PREFIX + "cache_file", dir.resolve("events.db").toString());
    System.setProperty(PREFIX + "policy_violations_file", dir.resolve("violations").toString());
    // The poller test waits 1.5 s with the platform failing, then polls for up to 10 s for a post.
    System.setProperty(PREFIX + "push_freq", "1");
    // Maps the HTTP:UNAUTHORIZED error type to 401; the mapper test expects any other error, or no
    // error, to give 500.
    System.setProperty(PREFIX + "error_mapping", "HTTP:UNAUTHORIZED=401");
    // orders-flow is tracked, while internal-flow is deployed but untracked, which the status test
    // relies on.
    apiService.deploy("orders-app", "orders-flow", null, api(11L, true));
    apiService.deploy("orders-app", "internal-flow", null, api(12L, false));
    cacheManager = new AnalyticsEventCacheManager(new AnalyticsConfiguration());
    // Must run before getCloudCaches is read or the handler manager is used.
    cacheManager.initialise();
    handlers = new AnalyticsEventHandlerManager(apiService, cacheManager, eventsCollector, false, true, Optional.empty());
  }

  @AfterEach
  void closeCaches() {
    // The dispose test disposes the manager itself and sets the field to null, so it is not
    // disposed a second time here.
    if (cacheManager != null) {
      cacheManager.dispose();
    }
  }

  private static Api api(long id, boolean tracked) {
    // The tracking id is id * 10, so api(11L, true) yields the apiId=110 asserted on events.
    return new Api(new ApiKey(id), new TrackingInfo(tracked, "org-1", id * 10, "orders", "v1", "orders-instance"));
  }

  /**
   * The payload "{}" declares length 2, which becomes requestBytes=2; attributes carry no length.
   */
  private static Event event(String id, Object attributes, Error error) {
    return new Event(new EventContext(id), new Message(new TypedValue<>("{}", OptionalLong.of(2)),
        new TypedValue<>(attributes, OptionalLong.empty())), null, error);
  }

  /** A request to orders-flow, through a proxy when via is given, answered with the attributes. */
  private String request(String via, Object responseAttributes, Error error, int action) {
    // Only a non-null via argument adds the header; the user agent is always curl.
    MultiMap<String, String> headers = new MultiMap<>();
    headers.put("user-agent", "curl");
    if (via != null) {
      headers.put("via", via);
    }
    String id = UUID.randomUUID().toString();
    // handlers.create returns the same handler for the same app, so a fresh listener per call
    // still pairs both notifications through one handler by event id.
    AnalyticsConnectorMessageNotificationListener listener = new AnalyticsConnectorMessageNotificationListener(handlers.create("orders-app"));
    listener.onNotification(new ConnectorMessageNotification(event(id, new org.mule.extension.http.api.HttpRequestAttributes(
        headers, "GET", "http", "/orders?x=1", "/orders", "/10.0.0.7:5000"), null), SOURCE, 801));
    // The second notification reuses the id, so it completes the request opened by the first.
    listener.onNotification(new ConnectorMessageNotification(event(id, responseAttributes, error), SOURCE, action));
    return id;
  }

  private AnalyticsEventCaches cloud() {
    // Optional.get throws when no cloud caches exist; after initialise in setup they are present.
    return cacheManager.getCloudCaches().get();
  }

  @Test
  void theRefusedEntitlementRegistersNothing() {
    // Drives the extension through artifact creation, undeployment, stop and dispose; the refused
    // entitlement must leave the customization service with no services.
    AnalyticsCoreExtension extension = new AnalyticsCoreExtension();
    extension.setContainerClassLoader(new ArtifactClassLoader(getClass().getClassLoader()));
    CustomizationService customizationService = new CustomizationService();
    extension.onArtifactCreated("orders-app", customizationService);
    assertTrue(customizationService.getServices().isEmpty());
    extension.onUndeploymentStart("orders-app");
    extension.stop();
    extension.dispose();
  }

  @Test
  void finishedRequestsBecomeEventsAndViolatedOnesGetTheDdosHeaderAtTheEdge() {
    request(null, new HttpResponseAttributes(200, new MultiMap<>()), null, 805);
    // poll removes the event, so the queue is empty again for the later peek.
    String event = cloud().getRegularEventsCache().poll().toString();
    for (String field : new String[] {"statusCode=200", "requestDisposition=PROCESSED", "path=/orders?x=1", "verb=GET",
        "clientIp=10.0.0.7", "userAgent=curl", "apiId=110", "flowName=orders-flow", "requestBytes=2"}) {
      assertTrue(event.contains(field), field + " in " + event);
    }

    MultiMap<String, String> edgeHeaders = new MultiMap<>();
    String violated = UUID.randomUUID().toString();
    // Registered under the event id before the request starts, which is how the handler finds the
    // violation.
    eventsCollector.addPolicyViolation(violated, new PolicyViolation(7, "DDOS"));
    AnalyticsConnectorMessageNotificationListener listener = new AnalyticsConnectorMessageNotificationListener(handlers.create("orders-app"));
    MultiMap<String, String> headers = new MultiMap<>();
    // Empty request headers, so the request carries no via header.
    listener.onNotification(new ConnectorMessageNotification(event(violated, new org.mule.extension.http.api.HttpRequestAttributes(
        headers, "GET", "http", "/orders", "/orders", "/10.0.0.7:5000"), null), SOURCE, 801));
    listener.onNotification(new ConnectorMessageNotification(event(violated, new HttpResponseAttributes(429, edgeHeaders), null), SOURCE, 805));
    // Without a via header, the 429 response's own header map gets X-MULE-DDOS-VIOLATION set to
    // the policy name.
    assertEquals("DDOS", edgeHeaders.get("X-MULE-DDOS-VIOLATION"));
    AnalyticsHttpEvent blocked = cloud().getViolationsEventsCache().poll();
    assertTrue(blocked.toString().contains("requestDisposition=BLOCKED") && blocked.getPolicyViolation().getPolicyId() == 7, blocked.toString());
    // A violated request is queued only as a violation, never as a regular event.
    assertNull(cloud().getRegularEventsCache().peek());
    assertTrue(eventsCollector.getPolicyViolation(violated).isEmpty(), "violation taken");

    MultiMap<String, String> proxiedHeaders = new MultiMap<>();
    String proxied = UUID.randomUUID().toString();
    eventsCollector.addPolicyViolation(proxied, new PolicyViolation(7, "DDOS"));
    MultiMap<String, String> via = new MultiMap<>();
    // With a via header on the request, no DDOS header is written, yet the violation is still
    // queued below.
    via.put("via", "1.1 edge-gateway");
    listener.onNotification(new ConnectorMessageNotification(event(proxied, new org.mule.extension.http.api.HttpRequestAttributes(
        via, "GET", "http", "/orders", "/orders", "/10.0.0.7:5000"), null), SOURCE, 801));
    listener.onNotification(new ConnectorMessageNotification(event(proxied, new HttpResponseAttributes(429, proxiedHeaders), null), SOURCE, 805));
    assertFalse(proxiedHeaders.containsKey("X-MULE-DDOS-VIOLATION"));
    assertEquals(7, cloud().getViolationsEventsCache().poll().getPolicyViolation().getPolicyId());

    // a violated request whose attributes are not HTTP ones is still counted
    String other = UUID.randomUUID().toString();
    // Null attributes, which are not HTTP ones, and a null policy name; the violation of policy 8
    // must still be queued.
    eventsCollector.addPolicyViolation(other, new PolicyViolation(8, null));
    listener.onNotification(new ConnectorMessageNotification(event(other, null, null), SOURCE, 801));
    listener.onNotification(new ConnectorMessageNotification(event(other, null, null), SOURCE, 805));
    assertEquals(8, cloud().getViolationsEventsCache().poll().getPolicyViolation().getPolicyId());
  }

  @Test
  void thePollersPostTheCachedEventsAndKeepThemDuringAnOutage() throws Exception {
    ApiPlatformClient platform = new ApiPlatformClient();
    // Every post fails with 503 until the status changes to 200.
    platform.setStatus(503);
    AnalyticsPollersManager pollers = new AnalyticsPollersManager(new AnalyticsConfiguration(), cloud(), platform,
        new VariableExecutorBackoffSchedulerFactory());
    pollers.scheduleAnalyticsRunnable();
    pollers.schedulePolicyViolationsRunnable();
    // Queued after the pollers are scheduled, so they find it on a later run.
    request(null, new HttpResponseAttributes(200, new MultiMap<>()), null, 805);
    Thread.sleep(1500);
    assertTrue(platform.getPostedEvents().isEmpty());
    // peek leaves the event in place, so the success branch below can still post it.
    assertTrue(cloud().getRegularEventsCache().peek() != null, "kept during the outage");

    platform.setStatus(200);
    // Checks every 100 ms, at most 100 times, so it waits up to about 10 s for the first post.
    for (int i = 0; i < 100 && platform.getPostedEvents().isEmpty(); i++) {
      Thread.sleep(100);
    }
    assertEquals(1, platform.getPostedEvents().size());
    // Stops the scheduled runnables so they do not outlive the test.
    pollers.shutdown();
  }

  @Test
  void theStatusApiTellsTrackedFromUntrackedFlows() {
    DefaultGatewayAnalytics analytics = new DefaultGatewayAnalytics(apiService);
    // Tracked API 11 on orders-flow reports ENABLED.
    assertEquals(AnalyticsStatus.Status.ENABLED, analytics.status("orders-app", "orders-flow").getStatus());
    // An untracked but deployed flow is DISABLED with its api id 12, and an undeployed flow is
    // DISABLED with api null.
    assertEquals("AnalyticsStatus[DISABLED, orders-app/internal-flow, api 12]", analytics.status("orders-app", "internal-flow").toString());
    assertEquals("AnalyticsStatus[DISABLED, orders-app/other-flow, api null]", analytics.status("orders-app", "other-flow").toString());
  }

  @Test
  void undeployingDropsTheHandlerAndDisposingClosesTheCaches() {
    AnalyticsEventHandler handler = handlers.create("orders-app");
    // A second create for the same app returns the cached handler; only remove makes the next
    // create build a new one.
    assertSame(handler, handlers.create("orders-app"));
    handlers.remove("orders-app");
    assertNotSame(handler, handlers.create("orders-app"));

    // dispose deletes the cache files; setting the field to null keeps closeCaches from disposing
    // again.
    cacheManager.dispose();
    cacheManager = null;
    assertFalse(dir.resolve("events.db").toFile().exists(), "cache files deleted on close");
  }

  @Test
  void errorsMapToTheirConfiguredStatusAndClientIpsComeFromTheFirstForwardedAddress() {
    ErrorStatusCodeMapper mapper = new ErrorStatusCodeMapper(new AnalyticsConfiguration());
    // Only HTTP:UNAUTHORIZED is configured, so TIMEOUT and a missing error both fall back to 500.
    assertEquals(401, mapper.code(new ConnectorMessageNotification(event("1", null, new Error(new ErrorType("HTTP", "UNAUTHORIZED"))), SOURCE, 806)));
    assertEquals(500, mapper.code(new ConnectorMessageNotification(event("2", null, new Error(new ErrorType("HTTP", "TIMEOUT"))), SOURCE, 806)));
    assertEquals(500, mapper.code(new ConnectorMessageNotification(event("3", null, null), SOURCE, 806)));

    DefaultClientIpExtractor extractor = new DefaultClientIpExtractor();
    // The first address in x-forwarded-for wins; "unknown" falls back to the remote address
    // without its slash and port, and a bracketed IPv6 address loses its brackets.
    assertEquals("10.0.0.7", extractor.extractClientIp(attributes("10.0.0.7, 10.0.0.1", "/192.168.1.5:4000")));
    assertEquals("192.168.1.5", extractor.extractClientIp(attributes("unknown", "/192.168.1.5:4000")));
    assertEquals("::1", extractor.extractClientIp(attributes(null, "/[::1]:8081")));
  }

  /**
   * Builds the gateway's own HttpRequestAttributes model, not the HTTP extension's class imported
   * by name elsewhere.
   */
  private static HttpRequestAttributes attributes(String forwardedFor, String remoteAddress) {
    MultiMap<String, String> headers = new MultiMap<>();
    if (forwardedFor != null) {
      headers.put("x-forwarded-for", forwardedFor);
    }
    return new HttpRequestAttributes(headers, remoteAddress, "/", "GET");
  }
}
