/*
 * Ties the collector to the runtime's deployment service. start begins collection and subscribes a
 * deployment listener, and the collector hooks attach or detach per-app notification listeners for
 * every deployed app. For each app id, after configuration.overrideAppId, it keeps one connector,
 * one processor and one custom listener in maps guarded by notificationListenersLock; deployment
 * callbacks and stop both change these maps. Deployments also load app-specific properties and
 * generate per-app log config, and undeployments remove the listeners and clear the app's metrics,
 * stats, properties and config file. setDeploymentService must run before start, or start logs an
 * error and does nothing.
 */
package com.garletia.analytics.collector.agent;

import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.MuleAgentService;
import com.garletia.agent.services.application.properties.AgentApplicationPropertiesService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import net.jcip.annotations.GuardedBy;

import org.mule.api.MuleContext;
import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;
import org.mule.api.registry.MuleRegistry;
import org.mule.api.registry.Registry;
import org.mule.context.notification.NotificationException;
import org.mule.module.launcher.AbstractDeploymentListener;
import org.mule.module.launcher.DeploymentListener;
import org.mule.module.launcher.DeploymentService;
import org.mule.module.launcher.DeploymentServiceAware;
import org.mule.module.launcher.application.Application;
import org.mule.registry.MuleRegistryHelper;

@Named("mule.agent.analytics.collector")
@Singleton
public class CollectorAgentService extends CollectorAgentBase implements
        MuleAgentService, DeploymentServiceAware, Startable, Stoppable {

    /**
     * Starts empty, so getInternalHandlers returns an empty list if injection supplies none.
     */
    @Inject
    protected List<InternalMessageHandler<?>> messageHandlerList = Collections.emptyList();

    @Inject
    private AgentApplicationPropertiesService agentApplicationPropertiesService;

    @Inject
    protected AppStatsHandler appStatsHandler;

    @Nullable
    private DeploymentService deploymentService;

    @Nullable
    private DeploymentListener deploymentListener;

    /**
     * Keyed by the overridden app id. An entry means that listener was created for the app, and
     * this is what keeps registration from repeating.
     */
    @GuardedBy("notificationListenersLock")
    private final Map<String, ConnectorNotificationListener> connectorListeners = new HashMap<String, ConnectorNotificationListener>();

    @GuardedBy("notificationListenersLock")
    private final Map<String, ProcessorNotificationListener> processorListeners = new HashMap<String, ProcessorNotificationListener>();

    @GuardedBy("notificationListenersLock")
    private final Map<String, CustomNotificationListener> customListeners = new HashMap<String, CustomNotificationListener>();

    /**
     * A single lock covers all three maps, so an app's three entries are added or removed
     * together.
     */
    private final Object notificationListenersLock = new Object();

    /**
     * The collector starts first, which may register listeners for apps that are already deployed;
     * the deployment listener is added afterwards to cover later deployments. The value 3 is
     * passed as the major version. The deployment listener is created only when none exists, and
     * stopping a running collector clears it, so a restart creates a fresh one.
     */
    @Override
    public void start() {
        if (deploymentService == null) {
            LOGGER.error("DeploymentService not set");
            return;
        }

        startCollector(3);

        if (deploymentListener == null) {
            deploymentListener = new CollectorDeploymentListener();
        }

        deploymentService.addDeploymentListener(deploymentListener);
    }

    protected void onCollectorStart() {
        registerListenersForAllApps();
    }

    @Override
    public void stop() {
        stopCollector();
    }

    protected void onCollectorStop() {
        unregisterListenersForAllApps();
    }

    @Override
    public void setDeploymentService(DeploymentService deploymentService) {
        this.deploymentService = deploymentService;
    }

    @Override
    public List<InternalMessageHandler> getInternalHandlers() {
        // Transform wildcard type to non-wildcard type
        return new ArrayList<InternalMessageHandler>(messageHandlerList);
    }

    /**
     * Each kind of listener is registered only when its map has no entry for the id, so calls from
     * both registerListenersForAllApps and onDeploymentSuccess for the same app add nothing twice.
     * A null context or a null overridden id registers nothing.
     */
    private void registerListeners(String appId, MuleContext muleContext) {
        if (muleContext == null) {
            return;
        }

        try {
            // The maps use the overridden id as key, so every later lookup must apply
            // overrideAppId the same way or it will miss the entries.
            appId = configuration.overrideAppId(appId);
            if (appId == null) {
                return;
            }

            LOGGER.info("Registering listeners for application {}", appId);

            synchronized (notificationListenersLock) {
                if (!connectorListeners.containsKey(appId)) {
                    ConnectorNotificationListener connectorListener = new ConnectorNotificationListener(configuration, muleContext, pipelineRegistry, appId);
                    connectorListeners.put(appId, connectorListener);
                    muleContext.registerListener(connectorListener);
                }

                if (!processorListeners.containsKey(appId)) {
                    ProcessorNotificationListener processorListener = new ProcessorNotificationListener(configuration, muleContext, pipelineRegistry, appId);
                    processorListeners.put(appId, processorListener);
                    muleContext.registerListener(processorListener);
                }

                if (!customListeners.containsKey(appId)) {
                    CustomNotificationListener customListener = new CustomNotificationListener(customMetricHandler, appId);
                    customListeners.put(appId, customListener);
                    muleContext.registerListener(customListener);
                }
            }
        } catch (NotificationException e) {
            LOGGER.error("Could not register listeners for application " + appId, e);
        }
    }

    /**
     * Runs from onCollectorStart for every app already deployed; apps that have no MuleContext are
     * skipped entirely, including their properties and log config.
     */
    private void registerListenersForAllApps() {
        if (deploymentService == null) {
            return;
        }

        for (Application app : deploymentService.getApplications()) {
            final String appName = app.getArtifactName();
            final MuleContext context = app.getMuleContext();
            if (context == null) {
                continue;
            }
            registerListeners(appName, context);
            loadAppSpecificProperties(appName, context);
            filebeatConfig.generateAppLogConfigFile(appName,
                    context.getExecutionClassLoader());
        }
    }

    /**
     * Mirrors registration for the currently deployed apps, then detaches the deployment listener
     * so that no further deployment callbacks reach this service.
     */
    private void unregisterListenersForAllApps() {
        LOGGER.info("Stopping");

        if (deploymentService == null) {
            return;
        }

        for (Application app : deploymentService.getApplications()) {
            final MuleContext appMuleContext = app.getMuleContext();
            final String appName = configuration.overrideAppId(app.getArtifactName());
            if(appName == null){
                continue;
            }
            LOGGER.info("Un-registering listeners for application {}",
                    appName);

            synchronized (notificationListenersLock) {
                final ProcessorNotificationListener processorListener = processorListeners.remove(appName);
                if (processorListener != null) {
                    appMuleContext.unregisterListener(processorListener);
                }

                final ConnectorNotificationListener connectorListener = connectorListeners.remove(appName);
                if (connectorListener != null) {
                    appMuleContext.unregisterListener(connectorListener);
                }

                final CustomNotificationListener customListener = customListeners.remove(appName);
                if (customListener != null) {
                    appMuleContext.unregisterListener(customListener);
                }
            }
        }

        if (deploymentListener != null) {
            deploymentService.removeDeploymentListener(deploymentListener);
            deploymentListener = null;
        }
    }

    /**
     * Gives configuration two property sets for the overridden id: first those from the
     * application properties service, when it is injected, then every registry String entry whose
     * key starts with the visualizer prefix. For example, registry keys
     * "anypoint.platform.visualizer.x" and "http.port" contribute only the first.
     */
    private void loadAppSpecificProperties(String appId, MuleContext appMuleContext) {
        if (appMuleContext == null) {
            return;
        }

        final String overrideAppId = configuration.overrideAppId(appId);
        if (overrideAppId == null) {
            return;
        }

        if (agentApplicationPropertiesService != null) {
            configuration.addAppSpecificProperties(overrideAppId,
                    agentApplicationPropertiesService.getPropertiesForApplication(overrideAppId));
        }

        final Properties props = new Properties();
        for (Map.Entry<String, String> entry : lookupStringProperties(appMuleContext).entrySet()) {
            if (entry.getKey().startsWith("anypoint.platform.visualizer.")) {
                props.setProperty(entry.getKey(), entry.getValue());
            }
        }

        configuration.addAppSpecificProperties(overrideAppId, props);
    }

    /**
     * Tries one lookup across the whole registry; any exception falls back to querying the
     * sub-registries one at a time.
     */
    static Map<String, String> lookupStringProperties(final MuleContext appMuleContext) {
        try {
            return appMuleContext.getRegistry().lookupByType(String.class);
        } catch (Exception e) {
            return lookupStringPropertiesBestEffort(appMuleContext);
        }
    }

    /**
     * Only a MuleRegistryHelper exposes its sub-registries; any other registry yields an empty
     * map. Failing sub-registries are logged and skipped, and when two of them hold the same key,
     * the one visited later wins through putAll.
     */
    static Map<String, String> lookupStringPropertiesBestEffort(final MuleContext appMuleContext) {
        Map<String, String> results = new HashMap<String, String>();

        MuleRegistry muleRegistry = appMuleContext.getRegistry();
        if (muleRegistry instanceof MuleRegistryHelper) {
            for (Registry registry : ((MuleRegistryHelper)muleRegistry).getRegistries()) {
                try {
                    results.putAll(registry.lookupByType(String.class));
                } catch (Exception e) {
                    LOGGER.warn("Failed to lookup properties from mule registry " + registry, e);
                }
            }
        }

        return results;
    }

    /**
     * Receives per-app deployment events once start has added it to the deployment service.
     */
    private class CollectorDeploymentListener extends AbstractDeploymentListener {

        /**
         * Deferred initialization is completed first, so the collector's own setup has run before
         * this app's listeners are added; the call may block for up to a minute.
         */
        @Override
        public void onDeploymentSuccess(String appName) {
            completeDelayedInitialization();

            // When the configuration is disabled, the deployment is neither tracked nor
            // instrumented.
            if (configuration.isEnabled()) {
                configuration.setAppDeployed(appName);

                if (deploymentService != null) {
                    Application app = deploymentService.findApplication(appName);
                    if (app == null) {
                        LOGGER.error("Application not found: " + appName);
                    } else {
                        MuleContext context = app.getMuleContext();
                        registerListeners(appName, context);
                        loadAppSpecificProperties(appName, context);
                        filebeatConfig.generateAppLogConfigFile(appName, context.getExecutionClassLoader());
                    }
                }
            }
        }

        @Override
        public void onUndeploymentStart(String appName) {
            // Cleanup is keyed by the id each part was registered under. The listeners leave the
            // app's context and the maps, so a redeployed app gets new ones.
            final String appId = configuration.overrideAppId(appName);
            // If the app or its context can't be found, the listeners still leave the maps; they
            // are simply not unregistered from any context.
            final Application app = deploymentService != null ? deploymentService.findApplication(appName) : null;
            final MuleContext appMuleContext = app != null ? app.getMuleContext() : null;
            synchronized (notificationListenersLock) {
                final ProcessorNotificationListener processorListener = processorListeners.remove(appId);
                final ConnectorNotificationListener connectorListener = connectorListeners.remove(appId);
                final CustomNotificationListener customListener = customListeners.remove(appId);
                if (appMuleContext != null) {
                    if (processorListener != null) {
                        appMuleContext.unregisterListener(processorListener);
                    }
                    if (connectorListener != null) {
                        appMuleContext.unregisterListener(connectorListener);
                    }
                    if (customListener != null) {
                        appMuleContext.unregisterListener(customListener);
                    }
                }
            }
            // The per-app cleanup uses the overridden id, except the log config file and the
            // undeployed mark, which take the raw app name, matching how generateAppLogConfigFile
            // and setAppDeployed were called.
            pipelineRegistry.unregister(appId);
            appStatsHandler.unregisterApp(appId);
            customMetricHandler.unregister(appId);
            filebeatConfig.deleteAppLogConfigFile(appName);
            configuration.removeAppSpecificProperties(appId);
            configuration.setAppUndeployed(appName);
        }
        
    }

}
