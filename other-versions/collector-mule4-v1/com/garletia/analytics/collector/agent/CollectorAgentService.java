/*
 * Connects the analytics collector to the Mule runtime. start starts the collector and subscribes
 * an inner deployment listener. Once the collector is running, onCollectorStart registers four
 * notification listeners for each application that is already deployed. The deployment listener
 * then registers listeners for each newly deployed application. On undeployment it removes that
 * application's listeners, pipeline, stats, custom metrics, log config and properties. The
 * listener maps are keyed by the overridden application id and guarded by one lock, because the
 * start and stop path and the deployment callbacks share them. Deployment tracking happens only if
 * setDeploymentService was called before start.
 */
package com.garletia.analytics.collector.agent;

import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.MuleAgentService;
import com.garletia.agent.services.application.properties.AgentApplicationPropertiesService;
import com.garletia.analytics.collector.policy.PolicyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import net.jcip.annotations.GuardedBy;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.notification.NotificationListenerRegistry;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.deployment.model.api.application.ApplicationPolicyManager;
import org.mule.runtime.module.deployment.api.DeploymentListener;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.deployment.api.DeploymentServiceAware;

@Named("mule.agent.analytics.collector")
@Singleton
public class CollectorAgentService extends CollectorAgentBase
    implements MuleAgentService, DeploymentServiceAware, Startable, Stoppable {

  /**
   * Defaults to an empty list, so the handler search and getInternalHandlers still work when
   * nothing is injected.
   */
  @Inject private List<InternalMessageHandler<?>> messageHandlerList = Collections.emptyList();
  /**
   * May stay null, so onDeploymentSuccess checks it before adding per-application properties.
   */
  @Inject private AgentApplicationPropertiesService agentApplicationPropertiesService;

  /**
   * Set in onCollectorStart to the first AppStatsHandler in messageHandlerList. It stays null when
   * none is found, and undeployment then skips stats cleanup.
   */
  private AppStatsHandler appStatsHandler;
  private DeploymentService deploymentService;
  /**
   * Created once in start and reused on later starts. unregisterListenersForAllApps removes it
   * from the deployment service and sets it to null, so the next start creates a new one.
   */
  private DeploymentListener deploymentListener;

  /**
   * A key present in any of these maps means a listener of that type is registered for that
   * application id, and the containsKey checks use this to avoid registering twice.
   */
  @GuardedBy("notificationListenersLock")
  private final Map<String, ConnectorNotificationListener> connectorListeners = new HashMap<>();

  @GuardedBy("notificationListenersLock")
  private final Map<String, ProcessorNotificationListener> processorListeners = new HashMap<>();
  @GuardedBy("notificationListenersLock")
  private final Map<String, HttpExtensionNotificationListener> extensionListeners = new HashMap<>();
  @GuardedBy("notificationListenersLock")
  private final Map<String, CustomNotificationListener> customListeners = new HashMap<>();

  /**
   * One lock for all four maps, so each application's four entries are added or removed as a unit
   * while start, stop and deployment callbacks run concurrently.
   */
  private final Object notificationListenersLock = new Object();

  @Override
  public void start() {
    // The collector is started before the deployment listener is added, so deployment callbacks
    // arrive only after startCollector returns.
    startCollector(4);
    if (deploymentService != null) {
      if (deploymentListener == null) {
        deploymentListener = new CollectorDeploymentListener();
      }
      deploymentService.addDeploymentListener(deploymentListener);
    }
  }

  /** Called after the Collector has been started */
  @Override
  protected void onCollectorStart() {
    // Listener registration for existing applications runs before the stats handler is looked up.
    registerListenersForAllApps();
    // Only the first AppStatsHandler counts; the break ignores any later ones.
    for (InternalMessageHandler<?> handler : messageHandlerList) {
      if (handler instanceof AppStatsHandler) {
        appStatsHandler = (AppStatsHandler) handler;
        break;
      }
    }
  }

  @Override
  public void stop() {
    // Listener removal happens through onCollectorStop, which the collector base calls around
    // stopping.
    stopCollector();
  }

  /** Called before the Collector has been stopped */
  @Override
  protected void onCollectorStop() {
    unregisterListenersForAllApps();
  }

  public void setDeploymentService(DeploymentService deploymentService) {
    this.deploymentService = deploymentService;
  }

  public List<InternalMessageHandler> getInternalHandlers() {
    // A new list each call, so callers can change it without touching the injected list.
    return new ArrayList<InternalMessageHandler>(messageHandlerList);
  }

  /**
   * Does nothing when the registry is null or has no NotificationListenerRegistry. Each of the
   * four listener types is created and registered only if its map has no entry for the overridden
   * id. Calls made both at startup and at deployment success therefore register once. Any
   * exception is caught and logged, so one failing application does not stop the loop in
   * registerListenersForAllApps.
   */
  private void registerListeners(String appId, Registry registry) {
    if (registry != null) {
      registry
          .lookupByType(NotificationListenerRegistry.class)
          .ifPresent(
              notificationsRegistry -> {
                try {
                  LOGGER.info("Registering listeners for application {}", appId);
                  // The overridden id is used as the map key and is passed to each listener. The
                  // log lines use the raw artifact name.
                  String overrideAppId = configuration.overrideAppId(appId);
                  synchronized (notificationListenersLock) {

                    if (!connectorListeners.containsKey(overrideAppId)) {
                      ConnectorNotificationListener connectorListener =
                          new ConnectorNotificationListener(pipelineRegistry, logWriter, overrideAppId);
                      connectorListeners.put(overrideAppId, connectorListener);
                      notificationsRegistry.registerListener(connectorListener);
                    }

                    if (!processorListeners.containsKey(overrideAppId)) {
                      ProcessorNotificationListener processorListener =
                          new ProcessorNotificationListener(pipelineRegistry, logWriter, overrideAppId);
                      processorListeners.put(overrideAppId, processorListener);
                      notificationsRegistry.registerListener(processorListener);
                    }

                    if (!extensionListeners.containsKey(overrideAppId)) {
                      HttpExtensionNotificationListener extensionListener =
                          new HttpExtensionNotificationListener(pipelineRegistry, logWriter, overrideAppId);
                      extensionListeners.put(overrideAppId, extensionListener);
                      notificationsRegistry.registerListener(extensionListener);
                    }

                    if (!customListeners.containsKey(overrideAppId)) {
                      CustomNotificationListener customListener =
                          new CustomNotificationListener(customMetricHandler, overrideAppId);
                      customListeners.put(overrideAppId, customListener);
                      notificationsRegistry.registerListener(customListener);
                    }
                  }
                } catch (Exception e) {
                  LOGGER.error("Could not register listeners for application " + appId, e);
                }
              });
    }
  }

  private void registerListenersForAllApps() {
    if (deploymentService != null) {
      // This registration is done for all already deployed applications.
      for (Application app : deploymentService.getApplications()) {
        registerListeners(app.getArtifactName(), app.getRegistry());
        // The log config file is generated even when the registry is null or listener registration
        // failed, because registerListeners does not report failure.
        filebeatConfig.generateAppLogConfigFile(app.getArtifactName(), app.getRegionClassLoader());
      }
    }
  }

  /**
   * Mirrors the registration: for each deployed application with a NotificationListenerRegistry,
   * it removes the four map entries for the overridden id and unregisters the listeners it finds.
   * It then detaches the deployment listener, so no deployment callbacks arrive after stop.
   */
  private void unregisterListenersForAllApps() {
    if (deploymentService != null) {
      for (Application app : deploymentService.getApplications()) {
        Registry registry = app.getRegistry();

        if (registry != null) {
          registry
              .lookupByType(NotificationListenerRegistry.class)
              .ifPresent(
                  notificationsRegistry -> {
                    LOGGER.info("Un-registering listeners for application {}", app.getArtifactName());
                    String appId = app.getArtifactName();
                    appId = configuration.overrideAppId(appId);

                    synchronized (notificationListenersLock) {
                      // remove returns null for a type that was never registered, and that type's
                      // unregister call is then skipped.
                      ProcessorNotificationListener processorListener = processorListeners.remove(appId);
                      if (processorListener != null) {
                        notificationsRegistry.unregisterListener(processorListener);
                      }

                      ConnectorNotificationListener connectorListener = connectorListeners.remove(appId);
                      if (connectorListener != null) {
                        notificationsRegistry.unregisterListener(connectorListener);
                      }

                      HttpExtensionNotificationListener extensionListener = extensionListeners.remove(appId);
                      if (extensionListener != null) {
                        notificationsRegistry.unregisterListener(extensionListener);
                      }
                      CustomNotificationListener customListener = customListeners.remove(appId);
                      if (customListener != null) {
                        notificationsRegistry.unregisterListener(customListener);
                      }
                    }
                  });
        }
      }
      // Un-register the listener
      if (deploymentListener != null) {
        // This detach happens only when deploymentService is set, the same condition under which
        // the listener was added in start.
        deploymentService.removeDeploymentListener(deploymentListener);
        deploymentListener = null;
      }
    }
  }

  /**
   * Returns at once when header injection is disabled. Failures are logged and not rethrown, so
   * deployment handling continues without the policy.
   */
  private void registerHeaderInjectionPolicy(String appName, Application app) {
    if (configuration.isHeaderInjectionDisabled()) {
      return;
    }

    appName = configuration.overrideAppId(appName);
    try {
      // Deploy the Header Injection Policy to support Anypoint Visualization.
      ApplicationPolicyManager policyManager = app.getPolicyManager();
      // The worker hash is generated from the overridden name, not from the raw application name.
      String workerHash = configuration.generateWorkerHash(appName);
      PolicyUtils.registerHeaderInjectionPolicy(policyManager, workerHash);
    } catch (Exception e) {
      LOGGER.error(
          "Failed to register http-header-injection policy for app: "
              + appName
              + ". This may affect Anypoint Visualization functionality",
          e);
    }
  }

  /**
   * Runs on callbacks from the deployment service and uses the outer service's configuration, maps
   * and handlers.
   */
  private class CollectorDeploymentListener implements DeploymentListener {

    @Override
    public void onDeploymentSuccess(String appName) {
      // Runs on every successful deployment, before the enabled check and even when the collector
      // is disabled.
      completeDelayedInitialization();
      if (configuration.isEnabled()) {
        // Properties are attached before the listeners are registered, and nothing is registered
        // at all when the collector is disabled.
        configuration.setAppDeployed(appName);
        // Add agent application properties to application configuration
        if (agentApplicationPropertiesService != null) {
          configuration.addAppSpecificProperties(
              appName,
              agentApplicationPropertiesService.getPropertiesForApplication(appName));
        }
        if (deploymentService != null) {
          Application app = deploymentService.findApplication(appName);
          if (app != null) {
            Registry registry = app.getRegistry();
            registerListeners(appName, registry);
            registerHeaderInjectionPolicy(appName, app);
            filebeatConfig.generateAppLogConfigFile(appName, app.getRegionClassLoader());
          } else {
            // An unknown application is only logged, so its listeners, policy and log config are
            // not set up.
            LOGGER.error("Application not found: " + appName);
          }
        }
      }
    }

    @Override
    public void onUndeploymentStart(String appName) {

      // Unregister the app's listeners from the maps and its registry, so a redeployment under
      // the same name registers new ones. Listeners and pipelines are keyed by the overridden id.
      String appId = configuration.overrideAppId(appName);
      // When the application or its registry cannot be found, the Optional is empty. The map
      // entries are still removed, but nothing is unregistered from a registry.
      Application app = deploymentService != null ? deploymentService.findApplication(appName) : null;
      Optional<NotificationListenerRegistry> notificationsRegistry = app != null && app.getRegistry() != null
          ? app.getRegistry().lookupByType(NotificationListenerRegistry.class) : Optional.empty();
      // All four entries are removed and unregistered inside one lock hold, so a concurrent
      // registration for the same id cannot interleave with them.
      synchronized (notificationListenersLock) {
        ProcessorNotificationListener processorListener = processorListeners.remove(appId);
        ConnectorNotificationListener connectorListener = connectorListeners.remove(appId);
        HttpExtensionNotificationListener extensionListener = extensionListeners.remove(appId);
        CustomNotificationListener customListener = customListeners.remove(appId);
        notificationsRegistry.ifPresent(listenerRegistry -> {
          if (processorListener != null) {
            listenerRegistry.unregisterListener(processorListener);
          }
          if (connectorListener != null) {
            listenerRegistry.unregisterListener(connectorListener);
          }
          if (extensionListener != null) {
            listenerRegistry.unregisterListener(extensionListener);
          }
          if (customListener != null) {
            listenerRegistry.unregisterListener(customListener);
          }
        });
      }

      // Unregister Pipeline
      pipelineRegistry.unregister(appId);

      // Unregister Statistics
      if (appStatsHandler != null) {
        // Stats are keyed by the raw application name, while the pipeline and custom metrics use
        // the overridden id. This runs whether or not the collector is enabled.
        appStatsHandler.unregisterApp(appName);
      }

      // Unregister Custom Metrics
      customMetricHandler.unregister(appId);

      // Delete the Filebeat App Log Config file
      filebeatConfig.deleteAppLogConfigFile(appName);

      // Remove agent application properties from application configuration
      configuration.removeAppSpecificProperties(appName);

      // Mark the application as undeployed
      configuration.setAppUndeployed(appName);
    }
  }
}
