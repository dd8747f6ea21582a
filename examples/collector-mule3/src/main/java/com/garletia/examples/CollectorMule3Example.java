/*
 * Runs the collector plug-in with a Mule 3 application and prints its output. main copies a sample
 * Mule home to a temporary directory, sets the identity system properties, obtains the
 * CollectorAgentService from a Guice injector and configures it and its internal handlers. It then
 * deploys one application context and starts the service. On that context it fires the
 * notifications of an inbound request, an outbound HTTP call, a custom metric and the response,
 * and feeds app stats and a JMX metric to the matching handlers. After a wait it prints the logs,
 * filebeat.yml and the prospectors directory, then stops the service and exits.
 */
package com.garletia.examples;

import com.garletia.agent.configuration.ComponentConfigurator;
import com.garletia.agent.domain.monitoring.ApplicationMetrics;
import com.garletia.agent.domain.monitoring.GroupedApplicationsMetrics;
import com.garletia.agent.domain.monitoring.Metric;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.analytics.collector.agent.AppStatsHandler;
import com.garletia.analytics.collector.agent.CollectorAgentService;
import com.garletia.analytics.collector.agent.JMXMetricHandler;
import com.garletia.analytics.collector.agent.ModuleProvider;
import com.garletia.analytics.collector.config.model.FileContent;
import com.garletia.analytics.collector.config.model.HarvesterConfig;
import com.garletia.analytics.collector.config.model.HarvesterType;
import com.garletia.analytics.collector.config.model.RuntimeConfig;
import com.google.inject.Guice;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.construct.Pipeline;
import org.mule.api.source.MessageSource;
import org.mule.api.transport.PropertyScope;
import org.mule.context.notification.ConnectorMessageNotification;
import org.mule.context.notification.CustomNotification;
import org.mule.context.notification.MessageProcessorNotification;
import org.mule.management.stats.FlowConstructStatistics;
import org.mule.module.http.api.listener.HttpListener;
import org.mule.module.http.internal.request.DefaultHttpRequester;
import org.mule.module.launcher.DeploymentService;
import org.mule.module.launcher.application.Application;

/**
 * Does the part of the Mule 3 runtime and its monitoring agent for the collector plug-in, on a
 * copy of the sample Mule home, as a hybrid runtime: creates the plug-in through its module,
 * configures it, starts it with one deployed application, lets the application receive and send
 * an HTTP request and publish a custom metric, hands the agent's app stats and JVM metrics to the
 * handlers, and prints what the collector wrote.
 */
public class CollectorMule3Example {

  public static void main(String[] args) throws Exception {
    // Works on a copy in a temporary directory, so the sample home is left unchanged; the
    // sample.mule.home property overrides the relative default.
    Path muleHome = copy(Paths.get(System.getProperty("sample.mule.home", "stubs/mule-home")));
    // All set before the service is created and configured.
    System.setProperty("mule.home", muleHome.toString());
    System.setProperty("__internal.organization.id", "org-1");
    System.setProperty("environment.id", "env-1");
    System.setProperty("__internal.server.id", "server-1");

    // the agent creates the plug-in and configures it
    CollectorAgentService service = Guice.createInjector(new ModuleProvider()).getInstance(CollectorAgentService.class);
    // The service receives the runtime config under the key runtimeConfig, while each internal
    // handler is configured with an empty map.
    ComponentConfigurator.configure(service, Map.of("runtimeConfig", runtimeConfig()));
    for (InternalMessageHandler<?> handler : service.getInternalHandlers()) {
      ComponentConfigurator.configure(handler, Collections.emptyMap());
    }

    // the runtime, with one application deployed
    MuleContext app = application(muleHome);
    DeploymentService deploymentService = new DeploymentService();
    // The application is deployed before the service receives the deployment service and starts,
    // so it already exists when start runs.
    deploymentService.deploy(new Application("orders-app", app));
    service.setDeploymentService(deploymentService);
    service.start();

    // The flow name and listener path are what the notifications below carry as their flow
    // construct.
    Pipeline flow = flow("orders-flow", "/api/*");
    MuleMessage request = new MuleMessage("{\"order\": 42}");
    request.setProperty("http.request.path", "/api/orders/42", PropertyScope.INBOUND);
    request.setProperty("http.scheme", "http", PropertyScope.INBOUND);
    request.setProperty("host", "localhost:8081", PropertyScope.INBOUND);
    // The remote address keeps the leading slash and port, as the HTTP transport reports it.
    request.setProperty("http.remote.address", "/10.0.0.7:51000", PropertyScope.INBOUND);
    // Fired on the application's context, which is where a listener registered for orders-app
    // would receive it.
    app.fireNotification(new ConnectorMessageNotification(request, flow, "http://localhost:8081/api", 801));

    // the flow calls another service over HTTP
    MuleEvent event = new MuleEvent(request, flow, URI.create("http://localhost:8081/api"));
    DefaultHttpRequester requester = new DefaultHttpRequester("/");
    // A pair of processor notifications, with differing action codes, brackets the outbound
    // connector notification for the inventory call; the 30 ms sleep gives the call a non-zero
    // duration.
    app.fireNotification(new MessageProcessorNotification(event, requester, "/orders-flow/processors/1", 1601, null));
    app.fireNotification(new ConnectorMessageNotification(request, flow, "http://inventory:8080/stock/42", 804));
    Thread.sleep(30);
    app.fireNotification(new MessageProcessorNotification(event, requester, "/orders-flow/processors/1", 1602, null));
    // Prints whatever outbound property x-anypnt-app-worker the notifications left on the message,
    // or null if none was set.
    System.out.println("x-anypnt-app-worker on the outbound call: " + request.getOutboundProperty("x-anypnt-app-worker"));

    // the flow publishes a custom metric, then answers the request
    app.fireNotification(new CustomNotification(Map.of("metric_name", "orders_placed",
        "dimensions", Map.of("region", Map.of("value", "eu")), "facts", Map.of("amount", 99.5)), 703591261));
    // The outbound status is set before the last notification on the same message, so that
    // notification carries it.
    request.setProperty("http.status", 200, PropertyScope.OUTBOUND);
    app.fireNotification(new ConnectorMessageNotification(request, flow, "http://localhost:8081/api", 805));

    // the agent's own monitoring messages
    for (InternalMessageHandler<?> handler : service.getInternalHandlers()) {
      // Each handler receives only its own message type, chosen by instanceof; handlers of any
      // other type get nothing.
      if (handler instanceof AppStatsHandler) {
        ((AppStatsHandler) handler).handle(new GroupedApplicationsMetrics(List.of(new ApplicationMetrics("orders-app",
            List.of(new Metric("messageCount", 1, System.currentTimeMillis()))))));
      } else if (handler instanceof JMXMetricHandler) {
        ((JMXMetricHandler) handler).handle(new ArrayList<>(List.of(new Metric("java.lang:type=Threading:Thread Count", 42, null))));
      }
    }

    // Waits longer than the 1000 aggregation interval set in runtimeConfig before reading the
    // output.
    Thread.sleep(2500);
    print(muleHome.resolve("logs"));
    System.out.println("== " + muleHome.resolve("am/config/filebeat.yml"));
    System.out.println(Files.readString(muleHome.resolve("am/config/filebeat.yml")));
    // Lists only the top level of each directory, sorted by name.
    print(muleHome.resolve("am/config/prospectors"));
    service.stop();
    // Exits the JVM directly, so any non-daemon threads the service left running do not keep it
    // alive.
    System.exit(0);
  }

  private static RuntimeConfig runtimeConfig() {
    FileContent filebeat = new FileContent();
    filebeat.setName("filebeat.yml");
    filebeat.setContent("filebeat.config.inputs:\n  path: prospectors/*.yml\noutput.logstash:\n  hosts: [\"localhost:5044\"]\n");
    HarvesterConfig harvester = new HarvesterConfig();
    harvester.setType(HarvesterType.FILEBEAT);
    harvester.setConfigFiles(List.of(filebeat));
    RuntimeConfig runtimeConfig = new RuntimeConfig();
    runtimeConfig.setAggregationTimeInterval(1000);
    runtimeConfig.setHarvester(harvester);
    return runtimeConfig;
  }

  /** The application's context: its flows, its properties, and its logging to a file. */
  private static MuleContext application(Path muleHome) throws Exception {
    // A loader with no URLs of its own, delegating to this class's loader, gives the application a
    // distinct key for LogManager.getContext.
    ClassLoader classLoader = new URLClassLoader(new URL[0], CollectorMule3Example.class.getClassLoader());
    MuleContext app = new MuleContext(classLoader);
    // Statistics for two flow constructs, one of them with an API-style name.
    app.getStatistics().add(new FlowConstructStatistics("orders-flow"));
    app.getStatistics().add(new FlowConstructStatistics("get:/orders/{id}:api-config"));
    // A registry entry under the visualizer layer key with the value experience.
    app.getRegistry().registerObject("anypoint.platform.visualizer.layer", "experience");
    LoggerContext logging = (LoggerContext) LogManager.getContext(classLoader, true);
    // The appender writes logs/mule-app-orders-app.log in the copied home, which print later lists
    // with the other logs.
    FileAppender appLog = FileAppender.newBuilder().setName("orders-app")
        .withFileName(muleHome.resolve("logs/mule-app-orders-app.log").toString()).build();
    // Started before it is added to the configuration.
    appLog.start();
    logging.getConfiguration().addAppender(appLog);
    return app;
  }

  private static Pipeline flow(String name, String listenerPath) {
    // HttpListener is implemented as a lambda returning the listener path, and the pipeline
    // exposes it as its message source.
    HttpListener listener = () -> listenerPath;
    return new Pipeline() {
      @Override
      public MessageSource getMessageSource() {
        return listener;
      }

      @Override
      public String getName() {
        return name;
      }
    };
  }

  /**
   * Files.walk visits each directory before its contents, so createDirectories always runs before
   * any file is copied into that directory; the first path visited is the sample root, which maps
   * to the existing temporary directory.
   */
  private static Path copy(Path sample) throws IOException {
    Path home = Files.createTempDirectory("mule-home");
    try (Stream<Path> files = Files.walk(sample)) {
      for (Path file : (Iterable<Path>) files::iterator) {
        // Relativizes and resolves through a string, so the source and the target need not share a
        // file system.
        Path target = home.resolve(sample.relativize(file).toString());
        if (Files.isDirectory(file)) {
          Files.createDirectories(target);
        } else {
          // Files.copy without options fails if the target exists, which cannot happen in a
          // freshly created directory.
          Files.copy(file, target);
        }
      }
    }
    return home;
  }

  private static void print(Path directory) throws IOException {
    // Not recursive; each regular file is printed in full, sorted by path.
    try (Stream<Path> files = Files.list(directory)) {
      for (Path file : (Iterable<Path>) files.sorted()::iterator) {
        System.out.println("== " + file);
        System.out.println(Files.readString(file));
      }
    }
  }
}
