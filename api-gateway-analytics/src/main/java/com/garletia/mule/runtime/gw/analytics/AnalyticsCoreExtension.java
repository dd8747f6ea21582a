/*
 * Connects gateway analytics to each Mule artifact as the artifact is created, torn down and
 * stopped. When analytics is enabled and the inherited loaded and online-mode checks pass,
 * onArtifactCreated registers custom services into the artifact: an initialiser, a gateway
 * analytics facade and, if present, the two agent event caches. The cache manager that owns these
 * caches is built once and shared by all artifacts. Later, the artifact's initialiser runs a
 * one-time lazy setup of handlers, listeners and cloud pollers, then wires a per-artifact event
 * handler to connector message notifications. Undeployment removes that handler, stop shuts down
 * the pollers and dispose releases the caches.
 */
package com.garletia.mule.runtime.gw.analytics;

import com.garletia.anypoint.backoff.scheduler.factory.VariableExecutorBackoffSchedulerFactory;
import com.garletia.mule.runtime.gw.analytics.api.DefaultGatewayAnalytics;
import com.garletia.mule.runtime.gw.analytics.cache.AnalyticsEventCacheManager;
import com.garletia.mule.runtime.gw.analytics.cache.AnalyticsEventCaches;
import com.garletia.mule.runtime.gw.analytics.notification.AnalyticsConnectorMessageNotificationListener;
import com.garletia.mule.runtime.gw.analytics.notification.AnalyticsNotificationListenerSupplier;
import com.garletia.mule.runtime.gw.api.events.collector.service.EventsCollectorService;
import com.garletia.mule.runtime.gw.autodiscovery.ApiDiscovery;
import com.garletia.mule.runtime.gw.config.AnalyticsConfiguration;
import com.garletia.mule.runtime.gw.deployment.ApiDeploymentCoreExtension;
import com.garletia.mule.runtime.gw.extension.GatewayEntitledCoreExtension;
import com.garletia.mule.runtime.gw.logging.LoggingClassLoaderSelector;
import com.garletia.mule.runtime.gw.util.ClassUtils;

import javax.inject.Inject;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.config.custom.CustomizationService;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.notification.ConnectorMessageNotification;
import org.mule.runtime.api.notification.ConnectorMessageNotificationListener;
import org.mule.runtime.api.notification.NotificationListenerRegistry;
import org.mule.runtime.container.api.MuleCoreExtensionDependency;
import org.mule.runtime.core.api.context.notification.ServerNotificationManager;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsCoreExtension extends GatewayEntitledCoreExtension {

  /**
   * These are the custom service names under which each artifact receives the regular and
   * policy-violation event caches.
   */
  public static final String ANALYTICS_QUEUE = "_analyticsQueue";
  public static final String ANALYTICS_POLICY_VIOLATION_QUEUE = "_analyticsPolicyViolationQueue";

  private static final Logger LOGGER = LoggerFactory.getLogger(AnalyticsCoreExtension.class);

  @Inject
  private DeploymentService deploymentService;
  @Inject
  private EventsCollectorService eventsCollectorService;

  /**
   * Set by the container through the dependency setter. It supplies the API service, platform
   * client, metrics collector and notification listener suppliers used during lazy setup.
   */
  private ApiDeploymentCoreExtension apiDeploymentCoreExtension;
  /**
   * Stays null unless cloud caches exist when lazy setup runs, so stop must null-check it.
   */
  private AnalyticsPollersManager pollersManager;
  /**
   * Null until some artifact with discovered API keys reaches finishLazyInitialization, which is
   * why onUndeploymentStart checks it.
   */
  private AnalyticsEventHandlerManager eventHandlerManager;
  private AnalyticsEventCacheManager cacheManager;

  private AnalyticsConfiguration configuration = new AnalyticsConfiguration();
  private ApiDiscovery apiDiscovery = new ApiDiscovery();

  /**
   * Read and written only inside the synchronized finishLazyInitialization, so concurrent artifact
   * initialisations set up shared state once.
   */
  private boolean extensionInitialized;

  public String getName() {
    return "Analytics Collector Extension";
  }

  public void initialiseCoreExtension() {}

  public void start() {}

  @Override
  public void onArtifactCreated(String artifactName, CustomizationService customizationService) {
    // The logging selector gets the artifact's context class loader before the body switches the
    // thread to the container's class loader.
    LoggingClassLoaderSelector.initialise(Thread.currentThread().getContextClassLoader());
    ClassUtils.withContextClassLoader(this.containerClassLoader.getClassLoader(), () -> {
      if (this.analyticsEnabled()) {
        if (this.extensionLoaded()) {
          if (onlineMode()) {
            customizationService.registerCustomServiceImpl("analytics-queues-registration",
                                                           new ExtensionInitialisation(artifactName, this));

            customizationService.registerCustomServiceImpl("gateway-analytics",
                                                           new DefaultGatewayAnalytics(this.apiDeploymentCoreExtension
                                                               .getApiService()));

            // The cache manager must exist before the queues are registered below. It must also
            // exist before any initialiser calls finishLazyInitialization, which hands it to the
            // event handler manager.
            initializeCache();

            // When agent caches are absent, no queue services are registered for the artifact.
            this.cacheManager.getAgentCaches().ifPresent((AnalyticsEventCaches caches) -> {
              customizationService.registerCustomServiceImpl(ANALYTICS_QUEUE, caches.getRegularEventsCache());
              customizationService.registerCustomServiceImpl(ANALYTICS_POLICY_VIOLATION_QUEUE, caches
                  .getViolationsEventsCache());
            });
          }
        }
      }
    });
  }

  @Override
  public void onUndeploymentStart(String artifactName) {
    if (this.eventHandlerManager != null) {
      this.eventHandlerManager.remove(artifactName);
    }
  }

  @Override
  public void stop() {
    if (this.pollersManager != null) {
      this.pollersManager.shutdown();
    }
  }

  @Override
  public void dispose() {
    if (this.cacheManager != null) {
      this.cacheManager.dispose();
    }
  }

  @MuleCoreExtensionDependency
  public void setApiDeploymentCoreExtension(ApiDeploymentCoreExtension apiDeploymentCoreExtension) {
    this.apiDeploymentCoreExtension = apiDeploymentCoreExtension;
  }

  /**
   * Builds the handler manager before registering the deployment listeners and the notification
   * supplier. Schedulers start only when the cache manager offers cloud caches.
   */
  private synchronized void finishLazyInitialization() {
    if (!this.extensionInitialized) {
      LOGGER.debug("Starting {}", getName());

      this.eventHandlerManager = new AnalyticsEventHandlerManager(apiDeploymentCoreExtension.getApiService(),
                                                                  this.cacheManager, eventsCollectorService,
                                                                  this.configuration.isServiceMesh(),
                                                                  this.configuration.loggingEnabled(),
                                                                  apiDeploymentCoreExtension.metricsCollector());

      deploymentService.addDomainDeploymentListener(this);
      cacheManager.getCloudCaches().ifPresent(this::startSchedulers);
      apiDeploymentCoreExtension.getApiService().addDeploymentListener(new AnalyticsApiDeploymentListener());
      apiDeploymentCoreExtension.getNotificationListenerSuppliers()
          .add(new AnalyticsNotificationListenerSupplier(eventsCollectorService));
      this.extensionInitialized = true;
    }
  }

  /**
   * Synchronized with a null check so that artifacts created concurrently share one initialised
   * cache manager.
   */
  private synchronized void initializeCache() {
    if (this.cacheManager == null) {
      this.cacheManager = new AnalyticsEventCacheManager(this.configuration);
      this.cacheManager.initialise();
    }
  }

  /**
   * Both the regular-events poller and the policy-violations poller are scheduled on the same
   * manager, which uses a variable backoff scheduler factory.
   */
  private void startSchedulers(AnalyticsEventCaches caches) {
    this.pollersManager = new AnalyticsPollersManager(this.configuration, caches,
                                                      apiDeploymentCoreExtension.apiPlatformClient(),
                                                      new VariableExecutorBackoffSchedulerFactory());
    pollersManager.scheduleAnalyticsRunnable();
    pollersManager.schedulePolicyViolationsRunnable();
  }

  private boolean analyticsEnabled() {
    return this.configuration.isEnabled();
  }

  /**
   * Non-static inner class, so it reads the outer apiDiscovery, eventHandlerManager and
   * containerClassLoader. The notification manager and registry are filled by injection from the
   * artifact.
   */
  class ExtensionInitialisation implements Initialisable {

    final private String artifactName;
    private final AnalyticsCoreExtension analyticsCoreExtension;

    @Inject
    private ServerNotificationManager notificationManager;
    @Inject
    private Registry registry;

    public ExtensionInitialisation(String artifactName, AnalyticsCoreExtension analyticsCoreExtension) {
      this.artifactName = artifactName;
      this.analyticsCoreExtension = analyticsCoreExtension;
    }

    @Override
    public void initialise() {
      ClassUtils.withContextClassLoader(containerClassLoader.getClassLoader(), () -> {
        // Artifacts with no discovered API keys get no lazy setup, no handler and no listener.
        if (!apiDiscovery.apiKeys(registry).isEmpty()) {
          // This must run before create, because eventHandlerManager is null until the first lazy
          // setup completes.
          analyticsCoreExtension.finishLazyInitialization();
          AnalyticsEventHandler eventHandler = eventHandlerManager.create(artifactName);

          registry.lookupByType(NotificationListenerRegistry.class)
              .get()
              .registerListener(new AnalyticsConnectorMessageNotificationListener(eventHandler));

          // Maps the listener interface to connector message notifications only when no mapping
          // exists yet, so that the registered listener receives them.
          if (!notificationManager.getInterfaceToTypes().containsKey(ConnectorMessageNotificationListener.class)) {
            notificationManager.addInterfaceToType(ConnectorMessageNotificationListener.class,
                                                   ConnectorMessageNotification.class);
          }
        }
      });
    }
  }

}
