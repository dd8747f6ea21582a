/*
 * Wires a platform REST client with one registered API, starts the analytics extension against a
 * deployment service, then builds the two cache databases, the violation threshold and the
 * deployment listener itself and deploys one application through that service. Traffic arrives as
 * notifications fired on the application's context: two request/response pairs from the helper
 * below and two throttling notifications. The two runnables are then called directly, in order,
 * and each batch the REST client recorded is printed before the caches are closed.
 */
package com.garletia.examples;

import com.garletia.analytics.AnalyticsCache;
import com.garletia.analytics.AnalyticsCoreExtension;
import com.garletia.analytics.AnalyticsDeploymentListener;
import com.garletia.analytics.AnalyticsRunnable;
import com.garletia.analytics.PolicyViolationsRunnable;
import com.garletia.analytics.PolicyViolationsThreshold;
import com.garletia.gateway.notification.GatewayThrottlingNotification;
import com.garletia.module.client.APIPlatformClientCoreExtension;
import com.garletia.module.client.APIPlatformRestClient;
import com.garletia.module.client.model.ApiRef;
import com.garletia.module.client.model.HttpEvent;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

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
 * Starts the Mule 3 gateway analytics extension, which the gateway's entitlement check leaves
 * disabled, then does the host's part behind it: opens the two caches, registers the listeners of
 * an application through the deployment listener, lets the application serve a request, block
 * one with a policy and throttle one, runs the two pushes once and prints what the platform
 * client received.
 */
public class GatewayAnalyticsMule3Example {

  /**
   * Used when registering the API with the REST client and as the endpoint of every notification
   * fired below, so the events carry the URI the client knows.
   */
  private static final String API_URI = "http://localhost:8081/api";

  public static void main(String[] args) throws Exception {
    // A new temporary directory serves as mule.home on each run, so no cache files from an earlier
    // run are picked up.
    Path muleHome = Files.createTempDirectory("mule-home");
    System.setProperty("mule.home", muleHome.toString());
    APIPlatformRestClient restClient = new APIPlatformRestClient("org-1");
    restClient.addApi(URI.create(API_URI), new ApiRef(11L, 12L, "orders", "v1", true));
    APIPlatformClientCoreExtension client = new APIPlatformClientCoreExtension(restClient);

    AnalyticsCoreExtension extension = new AnalyticsCoreExtension();
    DeploymentService deploymentService = new DeploymentService();
    extension.setDeploymentService(deploymentService);
    extension.setAPIPlatformClientCoreExtension(client);
    extension.initialiseCoreExtension();
    extension.start();
    // Reports whether start created a .mule folder under mule.home, which is the sign used here of
    // whether the caches were opened.
    System.out.println(extension.getName() + " started; caches opened: " + Files.exists(muleHome.resolve(".mule")));

    // behind the entitlement check
    AnalyticsCache cache = new AnalyticsCache();
    // One cache holds two databases, each under an extension constant name; the violations
    // database path is separate from the threshold's violations.db file.
    cache.createDB(1000, muleHome.resolve("events.db").toString(), AnalyticsCoreExtension.ANALYTICS_DB_NAME);
    cache.createDB(1000, muleHome.resolve("violations").toString(), AnalyticsCoreExtension.POLICY_VIOLATIONS_DB_NAME);
    PolicyViolationsThreshold threshold = PolicyViolationsThreshold.create(100, muleHome.resolve("violations.db").toFile());
    // Added before deploy, so the listener is attached when the application is deployed.
    deploymentService.addDeploymentListener(new AnalyticsDeploymentListener(cache, threshold, client));
    MuleContext app = new MuleContext(GatewayAnalyticsMule3Example.class.getClassLoader());
    // The connector-message listener interface is mapped to its notification type before deploy,
    // ahead of any listeners added during deployment.
    app.getNotificationManager().addInterfaceToType(ConnectorMessageNotificationListener.class, ConnectorMessageNotification.class);
    deploymentService.deploy(new Application("orders-app", app));

    FlowConstruct flow = () -> "orders-flow";
    request(app, flow, null, 200);
    request(app, flow, 7, 429);
    MuleEvent throttled = new MuleEvent(new MuleMessage("{}"), flow, URI.create(API_URI));
    // Both throttling notifications share one event on the same flow and URI and differ only in
    // their second argument.
    app.fireNotification(new GatewayThrottlingNotification(throttled, 110001, 8, "throttling"));
    app.fireNotification(new GatewayThrottlingNotification(throttled, 110002, 8, "throttling"));

    // Calling run directly executes each push once on this thread, analytics events first and
    // policy violations second, so the posted batches are complete when the loop below reads them.
    new AnalyticsRunnable(cache, client).run();
    new PolicyViolationsRunnable(cache, threshold, client).run();
    for (List<HttpEvent> batch : restClient.getPostedEvents()) {
      System.out.println("posted batch of " + batch.size() + ":");
      batch.forEach(event -> System.out.println("  " + event));
    }
    cache.closeAll();
  }

  /**
   * Fires two notifications on one message: action 801 while it holds only the inbound request
   * properties, then action 805 after the policy id, client id and outbound status are added. The
   * same message object is changed in between, so the order of these steps decides what each
   * notification sees.
   */
  private static void request(MuleContext app, FlowConstruct flow, Integer policyId, int status) {
    MuleMessage message = new MuleMessage("{}");
    message.setProperty("http.request.path", "/api/orders", PropertyScope.INBOUND);
    message.setProperty("http.method", "POST", PropertyScope.INBOUND);
    message.setProperty("Content-Length", "2", PropertyScope.INBOUND);
    message.setProperty("http.remote.address", "/10.0.0.7:51000", PropertyScope.INBOUND);
    app.fireNotification(new ConnectorMessageNotification(message, flow, API_URI, 801));
    message.setInvocationProperty("_policyId", policyId);
    message.setInvocationProperty("_clientId", "client-1");
    message.setProperty("http.status", status, PropertyScope.OUTBOUND);
    app.fireNotification(new ConnectorMessageNotification(message, flow, API_URI, 805));
  }
}
