/*
 * Runs the collector inside a Mule 3 runtime. start requires a DeploymentService and then calls
 * startCollector with major version 3. Starting registers, for every deployed app, connector,
 * processor and custom notification listeners on its MuleContext, loads its properties, passes its
 * API ids and the runtime version to AppStatsHandler, and writes its Filebeat log config. A
 * deployment listener repeats these steps on each successful deployment, first triggering any
 * delayed initialization, and undoes them when undeployment starts. The three listener maps are
 * keyed by overridden app id under one lock, so each kind of listener is registered at most once
 * per app.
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
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import net.jcip.annotations.GuardedBy;

import org.mule.api.MuleContext;
import org.mule.api.context.notification.ServerNotification;
import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;
import org.mule.api.registry.MuleRegistry;
import org.mule.api.registry.Registry;
import org.mule.config.MuleManifest;
import org.mule.context.notification.ConnectorMessageNotification;
import org.mule.context.notification.NotificationException;
import org.mule.context.notification.ServerNotificationManager;
import org.mule.module.launcher.AbstractDeploymentListener;
import org.mule.module.launcher.DeploymentListener;
import org.mule.module.launcher.DeploymentService;
import org.mule.module.launcher.DeploymentServiceAware;
import org.mule.module.launcher.application.Application;
import org.mule.registry.MuleRegistryHelper;

@Named("mule.agent.analytics.collector")
@Singleton
public class CollectorAgentService extends CollectorAgentBase implements MuleAgentService, DeploymentServiceAware,
    Startable, Stoppable {

    @Inject
    protected List<InternalMessageHandler<?>> messageHandlerList = Collections.emptyList();
    @Inject
    private AgentApplicationPropertiesService agentApplicationPropertiesService;
    @Inject
    protected AppStatsHandler appStatsHandler;
    @Inject
    protected ApiMetadataExtractor apiMetadataExtractor;

    @Nullable
    private DeploymentService deploymentService;
    @Nullable
    private DeploymentListener deploymentListener;

    /**
     * A key's presence means that kind of listener is registered on the app's context. Entries are
     * removed only in unregisterListeners.
     */
    @GuardedBy("notificationListenersLock")
    private final Map<String, ConnectorNotificationListener> connectorListeners = new HashMap<>();
    @GuardedBy("notificationListenersLock")
    private final Map<String, ProcessorNotificationListener> processorListeners = new HashMap<>();
    @GuardedBy("notificationListenersLock")
    private final Map<String, CustomNotificationListener> customListeners = new HashMap<>();
    private final Object notificationListenersLock = new Object();

    public void start() {
        // setDeploymentService must have been called first; otherwise start only logs and the
        // collector never starts.
        if (deploymentService == null) {
            LOGGER.error("DeploymentService not set");
            return;
        }

        startCollector(3);
    }

    @Override
    protected void onCollectorStart() {
        registerListenersForAllApps();
    }

    public void stop() {
        stopCollector();
    }

    @Override
    protected void onCollectorStop() {
        unregisterListenersForAllApps();
    }

    @Nullable
    @Override
    protected Properties getAgentAppProps(String applicationName) {
        // A null result makes the base class skip agent properties for the app.
        if (agentApplicationPropertiesService != null) {
            return agentApplicationPropertiesService.getPropertiesForApplication(applicationName);
        }
        return null;
    }

    public void setDeploymentService(@Nullable DeploymentService deploymentService) {
        // Acts only when the service changes. One listener instance is created lazily and added to
        // each new non-null service; passing null just clears the field.
        if (this.deploymentService != deploymentService) {
            this.deploymentService = deploymentService;
            if (deploymentListener == null) {
                deploymentListener = new CollectorDeploymentListener();
            }
            if (this.deploymentService != null) {
                this.deploymentService.addDeploymentListener(deploymentListener);
            }
        }
    }

    public List<InternalMessageHandler> getInternalHandlers() {
        // Returns a copy, so callers cannot change the injected list.
        return new ArrayList<InternalMessageHandler>(messageHandlerList);
    }

    private void registerListeners(String appId, MuleContext muleContext) {
        try {
            // appId is reassigned here, so the error message in the catch reports the overridden
            // id.
            appId = configuration.overrideAppId(appId);

            if (appId == null) {
                return;
            }

            LOGGER.info("Registering listeners for application {}", appId);

            synchronized (notificationListenersLock) {
                // Each kind is checked on its own, so a later call after a partial failure adds
                // only the missing listeners and never duplicates one.
                if (!connectorListeners.containsKey(appId)) {
                    // Runs before the connector listener is registered, so the notification
                    // manager already has a mapping for connector message notifications.
                    registerConnectorMessageNotification(muleContext);
                    ConnectorNotificationListener connectorListener =
                        new ConnectorNotificationListener(configuration, muleContext, pipelineRegistry, appId,
                            new RamlBasedEndpointTemplateSupplier(muleContext));
                    muleContext.registerListener(connectorListener);
                    connectorListeners.put(appId, connectorListener);
                }

                if (!processorListeners.containsKey(appId)) {
                    ProcessorNotificationListener processorListener =
                        new ProcessorNotificationListener(configuration, muleContext, pipelineRegistry, appId);
                    muleContext.registerListener(processorListener);
                    processorListeners.put(appId, processorListener);
                }

                if (!customListeners.containsKey(appId)) {
                    CustomNotificationListener customListener =
                        new CustomNotificationListener(customMetricHandler, appId);
                    muleContext.registerListener(customListener);
                    customListeners.put(appId, customListener);
                }
            }
        } catch (NotificationException e) {
            LOGGER.error("Could not register listeners for application " + appId, e);
        }
    }

    void registerListenersForAllApps() {
        if (deploymentService != null) {
            for (Application app : deploymentService.getApplications()) {
                String appName = app.getArtifactName();
                // The raw artifact name is marked deployed even when the app has no context and is
                // otherwise skipped.
                configuration.setAppDeployed(appName);

                MuleContext context = app.getMuleContext();

                if (context != null) {
                    registerListeners(appName, context);
                    loadAppSpecificProperties(appName, lookupStringProperties(context));
                    provideAppStatsExtraFields(appName, context);
                    filebeatConfig.generateAppLogConfigFile(appName, context.getExecutionClassLoader());
                }
            }
        }
    }

    private void registerConnectorMessageNotification(MuleContext context) {
        ServerNotificationManager notificationManager = context.getNotificationManager();
        // If any listener interface already maps ConnectorMessageNotification, the manager is left
        // unchanged; otherwise the mapping is added for ConnectorNotificationListener.
        for (Set<Class<? extends ServerNotification>> types : notificationManager.getInterfaceToTypes().values()) {
            if (types.contains(ConnectorMessageNotification.class)) {
                // Assume a notification listener has registered this
                return;
            }
        }

        notificationManager.addInterfaceToType(ConnectorNotificationListener.class,
            ConnectorMessageNotification.class);
    }

    void unregisterListenersForAllApps() {
        LOGGER.info("Stopping");

        if (deploymentService != null) {
            for (Application app : deploymentService.getApplications()) {
                MuleContext appMuleContext = app.getMuleContext();
                // Apps whose id is overridden to null were never registered, so they are skipped
                // here.
                String appName = configuration.overrideAppId(app.getArtifactName());

                if (appName != null) {
                    unregisterListeners(appName, appMuleContext);

                    appStatsHandler.unregisterApp(appName);
                    configuration.removeAppSpecificProperties(appName);
                }
            }
        }
    }

    private void unregisterListeners(String appName, @Nullable MuleContext appMuleContext) {
        LOGGER.info("Un-registering listeners for application {}", appName);

        synchronized (notificationListenersLock) {

            // Each entry is removed from its map even when there is no context to unregister from,
            // so a later registerListeners for the same id starts fresh.
            ProcessorNotificationListener processorListener = processorListeners.remove(appName);
            if (processorListener != null && appMuleContext != null) {
                appMuleContext.unregisterListener(processorListener);
            }

            ConnectorNotificationListener connectorListener = connectorListeners.remove(appName);
            if (connectorListener != null && appMuleContext != null) {
                appMuleContext.unregisterListener(connectorListener);
            }

            CustomNotificationListener customListener = customListeners.remove(appName);
            if (customListener != null && appMuleContext != null) {
                appMuleContext.unregisterListener(customListener);
            }
        }
    }

    static Map<String, String> lookupStringProperties(MuleContext appMuleContext) {
        try {
            // Tries the combined registry first and falls back to querying each registry
            // separately if that throws.
            return appMuleContext.getRegistry().lookupByType(String.class);
        } catch (Exception e) {
            return lookupStringPropertiesBestEffort(appMuleContext);
        }
    }

    static Map<String, String> lookupStringPropertiesBestEffort(MuleContext appMuleContext) {
        Map<String, String> results = new HashMap<>();

        // Query each underlying registry separately so one failing registry doesn't lose the others
        MuleRegistry muleRegistry = appMuleContext.getRegistry();
        // Only a MuleRegistryHelper can be split into its registries; any other registry type
        // yields an empty map. When registries share a key, the later one's value wins through
        // putAll.
        if (muleRegistry instanceof MuleRegistryHelper) {
            for (Registry registry : ((MuleRegistryHelper) muleRegistry).getRegistries()) {
                try {
                    results.putAll(registry.lookupByType(String.class));
                } catch (Exception e) {
                    LOGGER.warn("Failed to lookup properties from mule registry " + registry, e);
                }
            }
        }

        return results;
    }

    private void provideAppStatsExtraFields(String appName, MuleContext context) {
        // The API ids are stored under the overridden id. The runtime version is set again on
        // every registration, which lets handle start emitting.
        appStatsHandler.addApiIds(configuration.overrideAppId(appName), apiMetadataExtractor.getApiIds(context));
        appStatsHandler.setMuleVersion(MuleManifest.getProductVersion());
    }

    private class CollectorDeploymentListener extends AbstractDeploymentListener {

        @Override
        public void onDeploymentSuccess(String appName) {
            // The first deployment fires any delayed initialization and waits up to a minute for
            // it before continuing, even when the configuration is disabled.
            CollectorAgentService.this.completeDelayedInitialization();

            if (configuration.isEnabled()) {
                configuration.setAppDeployed(appName);
                if (CollectorAgentService.this.deploymentService != null) {
                    Application app = CollectorAgentService.this.deploymentService.findApplication(appName);
                    if (app != null) {
                        MuleContext context = app.getMuleContext();
                        if (context != null) {
                            registerListeners(appName, context);
                            loadAppSpecificProperties(appName, lookupStringProperties(context));
                            provideAppStatsExtraFields(appName, context);
                            filebeatConfig.generateAppLogConfigFile(appName, context
                                .getExecutionClassLoader());
                        }
                    } else {
                        LOGGER.error("Application not found: " + appName);
                    }
                }
            }
        }

        @Override
        public void onUndeploymentStart(String appName) {
            // The application is marked undeployed only after its listeners, pipelines, stats cache,
            // custom metrics, log config and properties are removed, each under the id it was
            // registered with.
            String appId = configuration.overrideAppId(appName);
            // The application may already be gone. With a null context, the listener maps are
            // still cleared.
            Application app = deploymentService != null ? deploymentService.findApplication(appName) : null;
            unregisterListeners(appId, app != null ? app.getMuleContext() : null);
            pipelineRegistry.unregister(appId);
            // Given the raw name because unregisterApp applies overrideAppId itself.
            appStatsHandler.unregisterApp(appName);
            customMetricHandler.unregister(appId);
            filebeatConfig.deleteAppLogConfigFile(appName);
            configuration.removeAppSpecificProperties(appId);
            configuration.setAppUndeployed(appName);
        }
    }
}
