/*
 * Builds the agent under test inside the given Mule home, then offers static helpers that make the
 * applications, components, events and HTTP request attributes the tests feed it, and a poll of
 * the log files the agent writes. The constructor keeps a fixed order: system properties first,
 * then the injector and the service, then configuration of the service and of each of its internal
 * handlers, and the deployment service last. Tests build an application with application(), reach
 * its listeners through listeners(), fire events made by event() and request(), and wait on log()
 * for the outcome.
 */
package com.garletia.analytics.collector.agent;

import static org.junit.jupiter.api.Assertions.fail;

import com.garletia.agent.configuration.ComponentConfigurator;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.analytics.collector.config.model.RuntimeConfig;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;

import org.mule.extension.http.api.HttpRequestAttributes;
import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.component.TypedComponentIdentifier;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.event.Event;
import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.notification.NotificationListenerRegistry;
import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.module.deployment.api.DeploymentService;

/**
 * Does the part of the Mule 4 runtime and the monitoring agent for the tests: a hybrid runtime,
 * the plug-in created through its module and configured with a 200 ms aggregation interval, and
 * applications with their notification listener registry.
 */
class Mule4Host {

  /**
   * Root of the logs directory that log() reads, and the value published as the mule.home system
   * property.
   */
  final Path muleHome;
  final Injector injector;
  final CollectorAgentService service;
  /**
   * A single instance, handed to the service at the end of the constructor and reachable by the
   * tests through this field.
   */
  final DeploymentService deploymentService = new DeploymentService();

  Mule4Host(Path muleHome) throws Exception {
    this.muleHome = muleHome;
    // Set before the injector is created, so anything read from these properties while the module
    // and service are built sees these values; they are JVM-wide and stay set after this host is
    // dropped.
    System.setProperty("mule.home", muleHome.toString());
    System.setProperty("__internal.organization.id", "org-1");
    System.setProperty("environment.id", "env-1");
    System.setProperty("runtime.id", "worker-1");
    injector = Guice.createInjector(new ModuleProvider());
    service = injector.getInstance(CollectorAgentService.class);
    RuntimeConfig runtimeConfig = new RuntimeConfig();
    runtimeConfig.setAggregationTimeInterval(200);
    // The service gets its settings under the key runtimeConfig, and each internal handler is then
    // configured with a map that has no entries.
    ComponentConfigurator.configure(service, Map.of("runtimeConfig", runtimeConfig));
    for (InternalMessageHandler<?> handler : service.getInternalHandlers()) {
      ComponentConfigurator.configure(handler, Collections.emptyMap());
    }
    // Done after all configuration, as the last step of setup.
    service.setDeploymentService(deploymentService);
  }

  /**
   * The registry gets a fresh NotificationListenerRegistry before any extra objects, so every
   * application built here has one for listeners() to find.
   */
  static Application application(String name, Object... registryObjects) {
    Registry registry = new Registry();
    registry.registerObject(new NotificationListenerRegistry());
    for (Object object : registryObjects) {
      registry.registerObject(object);
    }
    return new Application(name, registry, Mule4Host.class.getClassLoader());
  }

  /**
   * Relies on the listener registry that application() registers; an application built some other
   * way may not have one.
   */
  static NotificationListenerRegistry listeners(Application app) {
    return app.getRegistry().lookupByType(NotificationListenerRegistry.class).get();
  }

  /**
   * The location path joins flow and location with a slash, e.g. component("main", "processors/0",
   * "http", "listener") gives path main/processors/0 in flow main; the returned component is a
   * lambda that only supplies this location.
   */
  static Component component(String flow, String location, String namespace, String name) {
    ComponentLocation componentLocation = new ComponentLocation(flow + "/" + location, flow,
        new TypedComponentIdentifier(new ComponentIdentifier(namespace, name)));
    return () -> componentLocation;
  }

  /**
   * The payload length of 7 matches the seven characters of "payload", while the attributes carry
   * no length.
   */
  static Event event(String contextId, Object attributes, Authentication authentication) {
    return new Event(new EventContext(contextId), new Message(new TypedValue<>("payload", OptionalLong.of(7)),
        new TypedValue<>(attributes, OptionalLong.empty())), authentication, null);
  }

  static HttpRequestAttributes request(String path) {
    MultiMap<String, String> headers = new MultiMap<>();
    headers.put("host", "localhost:8081");
    return new HttpRequestAttributes(headers, "GET", "HTTP", path, path, "/10.0.0.7:51000");
  }

  /**
   * A random UUID, so each call gives a context id different from earlier ones.
   */
  static String contextId() {
    return UUID.randomUUID().toString();
  }

  /** The log, once it contains the text. */
  String log(String file, String text) throws Exception {
    Path log = muleHome.resolve("logs").resolve(file);
    // Up to 100 checks 50 ms apart, so a test waits about 5 seconds before failing.
    for (int i = 0; i < 100; i++) {
      if (Files.exists(log) && Files.readString(log).contains(text)) {
        // Read again after the match, so the result may hold lines written after the check.
        return Files.readString(log);
      }
      Thread.sleep(50);
    }
    // fail always throws; the return only satisfies the compiler, and the message shows the whole
    // log, or no file when the log was never created.
    return fail(text + " not in " + file + ": " + (Files.exists(log) ? Files.readString(log) : "no file"));
  }
}
