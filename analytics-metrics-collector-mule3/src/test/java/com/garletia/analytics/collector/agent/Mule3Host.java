/*
 * Builds the test environment. The constructor lays out a Mule home, sets the system properties
 * the collector reads, creates the service through Guice, and configures the service and each of
 * its internal handlers. Tests then create app contexts with application, deploy them and start
 * the service with startWith, simulate HTTP traffic with request, and poll log files with log.
 */
package com.garletia.analytics.collector.agent;

import static org.junit.jupiter.api.Assertions.fail;

import com.garletia.agent.configuration.ComponentConfigurator;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.analytics.collector.config.model.FileContent;
import com.garletia.analytics.collector.config.model.HarvesterConfig;
import com.garletia.analytics.collector.config.model.HarvesterType;
import com.garletia.analytics.collector.config.model.RuntimeConfig;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.api.construct.Pipeline;
import org.mule.api.source.MessageSource;
import org.mule.api.transport.PropertyScope;
import org.mule.context.notification.ConnectorMessageNotification;
import org.mule.module.http.api.listener.HttpListener;
import org.mule.module.launcher.DeploymentService;
import org.mule.module.launcher.application.Application;

/**
 * Does the part of the Mule 3 runtime and the monitoring agent for the tests: a hybrid runtime in
 * a Mule home with the harvester's templates, the plug-in created through its module and
 * configured with a 200 ms aggregation interval, and applications to deploy.
 */
class Mule3Host {

  final Path muleHome;
  final Injector injector;
  final CollectorAgentService service;
  /**
   * A plain instance that reaches the service only through setDeploymentService, called in
   * startWith or by a test.
   */
  final DeploymentService deploymentService = new DeploymentService();

  Mule3Host(Path muleHome) throws Exception {
    this.muleHome = muleHome;
    Files.createDirectories(muleHome.resolve("am/config"));
    Files.createDirectories(muleHome.resolve("conf"));
    for (String template : List.of("metric.template", "applog.template")) {
      // The stub templates are resolved against the working directory. Files.copy without
      // REPLACE_EXISTING throws if the target exists, so each host needs a fresh Mule home.
      Files.copy(Paths.get("../stubs/mule-home/am/config", template), muleHome.resolve("am/config").resolve(template));
    }
    // Set before the injector is created, so every object it builds sees this home and these ids.
    // org-1 is the org_id the tests expect.
    System.setProperty("mule.home", muleHome.toString());
    System.setProperty("__internal.organization.id", "org-1");
    System.setProperty("environment.id", "env-1");
    System.setProperty("runtime.id", "worker-1");
    injector = Guice.createInjector(new ModuleProvider());
    service = injector.getInstance(CollectorAgentService.class);
    FileContent filebeat = new FileContent();
    filebeat.setName("filebeat.yml");
    filebeat.setContent("output.logstash:\n  hosts: [\"localhost:5044\"]\n");
    HarvesterConfig harvester = new HarvesterConfig();
    harvester.setType(HarvesterType.FILEBEAT);
    harvester.setConfigFiles(List.of(filebeat));
    RuntimeConfig runtimeConfig = new RuntimeConfig();
    runtimeConfig.setAggregationTimeInterval(200);
    runtimeConfig.setHarvester(harvester);
    ComponentConfigurator.configure(service, Map.of("runtimeConfig", runtimeConfig));
    // Each internal handler is configured as well, with no settings.
    for (InternalMessageHandler<?> handler : service.getInternalHandlers()) {
      ComponentConfigurator.configure(handler, Collections.emptyMap());
    }
  }

  /** An application context whose log goes to logs/mule-app-NAME.log. */
  MuleContext application(String name) {
    // Each app gets its own empty class loader, and the logger context looked up with it receives
    // the file appender.
    ClassLoader classLoader = new URLClassLoader(new URL[0], getClass().getClassLoader());
    MuleContext context = new MuleContext(classLoader);
    LoggerContext logging = (LoggerContext) LogManager.getContext(classLoader, true);
    // The appender name joins the home and the app name, so it differs across hosts and apps. The
    // file is the one the harvester's per-app prospector points at.
    FileAppender appLog = FileAppender.newBuilder().setName(muleHome + name)
        .withFileName(muleHome.resolve("logs/mule-app-" + name + ".log").toString()).build();
    appLog.start();
    logging.getConfiguration().addAppender(appLog);
    return context;
  }

  MuleContext startWith(String appName) {
    MuleContext app = application(appName);
    // Deploying before start puts the app among those start registers listeners for. Apps deployed
    // later are caught by the deployment listener.
    deploymentService.deploy(new Application(appName, app));
    service.setDeploymentService(deploymentService);
    service.start();
    return app;
  }

  static Pipeline flow(String name, String listenerPath) {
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

  /** An HTTP request to the path, received (801) and answered (805) with the status. */
  static MuleMessage request(MuleContext app, Pipeline flow, String path, int status) {
    MuleMessage request = new MuleMessage("payload");
    // The path and remote address are set before the receive notification, and the status after
    // it, before the answer. This is the order the collector reads them in.
    request.setProperty("http.request.path", path, PropertyScope.INBOUND);
    // The leading slash and port match the raw form the inbound metric must strip down to
    // 10.0.0.7.
    request.setProperty("http.remote.address", "/10.0.0.7:51000", PropertyScope.INBOUND);
    app.fireNotification(new ConnectorMessageNotification(request, flow, "http://localhost:8081", 801));
    request.setProperty("http.status", status, PropertyScope.OUTBOUND);
    app.fireNotification(new ConnectorMessageNotification(request, flow, "http://localhost:8081", 805));
    return request;
  }

  /** The log's lines, once one of them contains the text. */
  String log(String file, String text) throws Exception {
    Path log = muleHome.resolve("logs").resolve(file);
    // Polls up to 100 times every 50 ms, about five seconds, which spans many 200 ms aggregation
    // intervals.
    for (int i = 0; i < 100; i++) {
      if (Files.exists(log) && Files.readString(log).contains(text)) {
        // Returns the whole file, not the matching line, so callers filter for their own line.
        return Files.readString(log);
      }
      Thread.sleep(50);
    }
    // fail always throws. Its generic return type lets the call stand as the String result.
    return fail(text + " not in " + file + ": " + (Files.exists(log) ? Files.readString(log) : "no file"));
  }
}
