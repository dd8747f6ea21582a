/*
 * Drives the Mule 3 analytics parts by hand. Setup opens an events cache and a violations cache in
 * a per-test temporary directory, creates a threshold file beside them, and deploys one
 * application through a DeploymentService that already carries an AnalyticsDeploymentListener, so
 * that listener sees the application's MuleContext. Most tests then fire connector or throttling
 * notifications on that context and drain the two queues to see what was recorded. The runnable
 * test posts through a rest client that can be switched between unreachable and reachable. The
 * same cache and threshold objects are shared by the listener, the runnables and the assertions,
 * and are closed after each test.
 */
package com.garletia.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.gateway.notification.GatewayThrottlingNotification;
import com.garletia.module.client.APIPlatformClientCoreExtension;
import com.garletia.module.client.APIPlatformRestClient;
import com.garletia.module.client.model.ApiRef;
import com.garletia.module.client.model.HttpEvent;
import com.garletia.module.client.model.RequestDisposition;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.context.notification.ConnectorMessageNotificationListener;
import org.mule.api.transport.PropertyScope;
import org.mule.context.notification.ConnectorMessageNotification;
import org.mule.module.launcher.DeploymentService;
import org.mule.module.launcher.application.Application;

/**
 * The gateway's entitlement check refuses the extension (its own test shows it), so the others do
 * the host's part behind it: the caches, the threshold, the deployment listener and what it
 * registers, and the runnables.
 */
class GatewayAnalyticsMule3Test {

  /**
   * Per-policy violation limit: the threshold test fires THRESHOLD + 1 violations of policy 7,
   * which is 3, and expects exactly THRESHOLD, which is 2, in the violations queue.
   */
  private static final int THRESHOLD = 2;
  /**
   * Registered as API 11 in setup and passed as the endpoint of every notification, which is where
   * the asserted apiId of 11 comes from.
   */
  private static final String API_URI = "http://localhost:8081/api";
  /**
   * A lambda whose one method returns the flow name; every notification in this class carries it.
   */
  private static final FlowConstruct FLOW = () -> "orders-flow";

  /**
   * JUnit gives each test a new directory, so cache files and threshold counts never carry over
   * between tests.
   */
  @TempDir
  Path dir;

  /**
   * Keeps the API registrations, a reachable flag and every posted batch, which the runnable test
   * reads back through getPostedEvents.
   */
  private final APIPlatformRestClient restClient = new APIPlatformRestClient("org-1");
  private final APIPlatformClientCoreExtension client = new APIPlatformClientCoreExtension(restClient);
  private final AnalyticsCache cache = new AnalyticsCache();
  /**
   * Assigned in setup rather than here because its file lives in the per-test directory.
   */
  private PolicyViolationsThreshold threshold;
  private MuleContext app;

  @BeforeEach
  void openCachesAndDeployAnApp() throws Exception {
    // Without this mapping, notifications for API_URI would have no API to resolve; the resolved
    // id 11 is asserted on the queued event.
    restClient.addApi(URI.create(API_URI), new ApiRef(11L, 12L, "orders", "v1", true));
    // Capacity 100 for each database; the events and violations databases get distinct paths, so
    // their files do not collide.
    cache.createDB(100, dir.resolve("events.db").toString(), AnalyticsCoreExtension.ANALYTICS_DB_NAME);
    cache.createDB(100, dir.resolve("violations").toString(), AnalyticsCoreExtension.POLICY_VIOLATIONS_DB_NAME);
    // The threshold keeps its counts in violations.db, a different path from the violations queue
    // opened on the line above.
    threshold = PolicyViolationsThreshold.create(THRESHOLD, dir.resolve("violations.db").toFile());
    // Starts every test with zero counts, so the threshold test's arithmetic holds.
    threshold.reset();
    app = new MuleContext(getClass().getClassLoader());
    // Lets ConnectorMessageNotification reach listeners of the
    // ConnectorMessageNotificationListener interface on this context; the deployment listener's
    // registrations depend on that route.
    app.getNotificationManager().addInterfaceToType(ConnectorMessageNotificationListener.class, ConnectorMessageNotification.class);
    DeploymentService deploymentService = new DeploymentService();
    // The listener is added before the deploy call so that it is notified of orders-app.
    deploymentService.addDeploymentListener(new AnalyticsDeploymentListener(cache, threshold, client));
    deploymentService.deploy(new Application("orders-app", app));
  }

  @AfterEach
  void closeCaches() {
    // Runs even when a test fails, so no database stays open on a directory JUnit is about to
    // delete.
    cache.closeAll();
  }

  /**
   * Looks the database up by name on every call, so each call reads the same cache that the
   * listener writes to.
   */
  private Queue<HttpEvent> events() {
    return cache.getDB(AnalyticsCoreExtension.ANALYTICS_DB_NAME).getQueue(AnalyticsCoreExtension.ANALYTICS_QUEUE_NAME);
  }

  private Queue<HttpEvent> violations() {
    return cache.getDB(AnalyticsCoreExtension.POLICY_VIOLATIONS_DB_NAME).getQueue(AnalyticsCoreExtension.POLICY_VIOLATIONS_QUEUE_NAME);
  }

  /** Takes every event off the queue (the on-disk queue has no size). */
  private static List<HttpEvent> drain(Queue<HttpEvent> queue) {
    List<HttpEvent> events = new ArrayList<>();
    // Ends at the first null from poll, so an empty queue yields an empty list.
    for (HttpEvent event = queue.poll(); event != null; event = queue.poll()) {
      events.add(event);
    }
    return events;
  }

  private MuleMessage request(Integer policyId, int status) {
    MuleMessage message = new MuleMessage("{}");
    message.setProperty("http.request.path", "/api/orders", PropertyScope.INBOUND);
    message.setProperty("http.method", "POST", PropertyScope.INBOUND);
    message.setProperty("Content-Length", "2", PropertyScope.INBOUND);
    message.setProperty("X-Forwarded-For", "10.0.0.7, 10.0.0.1", PropertyScope.INBOUND);
    app.fireNotification(new ConnectorMessageNotification(message, FLOW, API_URI, 801));
    // Set only between the two notifications, so only the second one sees the policy id and the
    // outbound status.
    message.setInvocationProperty("_policyId", policyId);
    message.setProperty("http.status", status, PropertyScope.OUTBOUND);
    app.fireNotification(new ConnectorMessageNotification(message, FLOW, API_URI, 805));
    return message;
  }

  @Test
  void theRefusedEntitlementLeavesTheExtensionDisabled() throws Exception {
    // Points mule.home at the temporary directory so that any cache the extension opened would
    // appear under .mule there; the assertion below checks that none did.
    System.setProperty("mule.home", dir.toString());
    AnalyticsCoreExtension extension = new AnalyticsCoreExtension();
    DeploymentService deploymentService = new DeploymentService();
    extension.setDeploymentService(deploymentService);
    extension.setAPIPlatformClientCoreExtension(client);
    // Initialise comes before start, as in the host's lifecycle; isEnabled is read only after
    // both.
    extension.initialiseCoreExtension();
    extension.start();
    assertFalse(extension.isEnabled());
    assertFalse(Files.exists(dir.resolve(".mule")), "no cache opened");

    // An application and a domain deployed after start, plus the context-created callback, must
    // leave no listener and no Queue in the domain registry.
    MuleContext other = new MuleContext(getClass().getClassLoader());
    deploymentService.deploy(new Application("other-app", other));
    MuleContext domain = new MuleContext(getClass().getClassLoader());
    deploymentService.deployDomain("default", domain);
    extension.onMuleContextCreated("default", domain);
    assertTrue(other.getNotificationManager().getListeners().isEmpty());
    assertTrue(domain.getRegistry().lookupByType(Queue.class).isEmpty(), "no queue exposed");
    extension.stop();
  }

  @Test
  void processedRequestsAreQueuedAsEventsAndViolationsUntilTheThreshold() {
    // One request with no policy, then i running from 0 to THRESHOLD inclusive gives 3 violating
    // requests of policy 7; the result should be 1 event and 2 violations.
    request(null, 200);
    for (int i = 0; i <= THRESHOLD; i++) {
      request(7, 429);
    }
    List<HttpEvent> events = drain(events());
    assertEquals(1, events.size());
    HttpEvent event = events.get(0);
    assertEquals(RequestDisposition.PROCESSED, event.getRequestDisposition());
    assertEquals(11L, event.getApiId());
    assertEquals("10.0.0.7", event.getClientIp());
    assertEquals(200, event.getStatusCode());

    List<HttpEvent> violations = drain(violations());
    assertEquals(THRESHOLD, violations.size());
    assertEquals(RequestDisposition.BLOCKED, violations.get(0).getRequestDisposition());
    assertEquals(7, violations.get(0).getPolicyViolation().getPolicyId());
  }

  @Test
  void aThrottlingEndIsQueuedAsAViolation() {
    MuleMessage message = new MuleMessage("{}");
    MuleEvent event = new MuleEvent(message, FLOW, URI.create(API_URI));
    // Two notifications for the same event and policy 8 differ only in their action code; exactly
    // one violation is expected, and nothing may reach the events queue.
    app.fireNotification(new GatewayThrottlingNotification(event, 110001, 8, "throttling"));
    app.fireNotification(new GatewayThrottlingNotification(event, 110002, 8, "throttling"));
    List<HttpEvent> violations = drain(violations());
    assertEquals(1, violations.size());
    assertEquals(RequestDisposition.BLOCKED, violations.get(0).getRequestDisposition());
    assertEquals("throttling", violations.get(0).getPolicyViolation().getPolicyName());
    assertTrue(events().isEmpty());
  }

  @Test
  void aRunPostsABatchAndAFailedPostPutsTheEventsBack() {
    // Two processed requests (200, 201) go to the events queue, and one violation of policy 7
    // (403) goes to the violations queue.
    request(null, 200);
    request(null, 201);
    request(7, 403);
    // before the platform client is connected, a run leaves the events queued
    APIPlatformClientCoreExtension notConnected = new APIPlatformClientCoreExtension(null);
    new AnalyticsRunnable(cache, notConnected).run();
    new PolicyViolationsRunnable(cache, threshold, notConnected).run();
    // With the host unreachable, the runs must neither post nor lose anything; the later assertion
    // that all three statuses arrive shows the events were put back.
    restClient.setReachable(false);
    new AnalyticsRunnable(cache, client).run();
    new PolicyViolationsRunnable(cache, threshold, client).run();
    assertTrue(restClient.getPostedEvents().isEmpty());

    restClient.setReachable(true);
    // The analytics run comes before the violations run, so its batch is posted first and the
    // statuses read 200, 201, then 403.
    new AnalyticsRunnable(cache, client).run();
    new PolicyViolationsRunnable(cache, threshold, client).run();
    assertTrue(events().isEmpty() && violations().isEmpty());
    List<Integer> statuses = new ArrayList<>();
    restClient.getPostedEvents().forEach(batch -> batch.forEach(e -> statuses.add(e.getStatusCode())));
    assertEquals(List.of(200, 201, 403), statuses);
    assertEquals(0, threshold.retrieveViolationsCount(7), "counts reset after a posted batch");
  }
}
