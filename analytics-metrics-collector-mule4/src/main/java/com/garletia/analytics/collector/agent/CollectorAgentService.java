/*
 * Connects the analytics collector to the Mule deployment service so that every deployed
 * application reports connector, processor, HTTP extension and custom notifications.
 * onCollectorStart registers listeners and writes a log config file for each application that is
 * already deployed, and start() adds a CollectorDeploymentListener so that later deployments get
 * the same treatment plus a header-injection policy and API-id reporting. Listeners are kept in
 * four maps keyed by the overridden app id and guarded by one lock, so each app has at most one
 * listener of each kind, and the same instances can be removed on undeployment or stop. The
 * deployment service arrives through setDeploymentService and may be null, in which case no
 * application is handled.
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
import java.util.Properties;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import net.jcip.annotations.GuardedBy;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.notification.NotificationListenerRegistry;
import org.mule.runtime.core.api.config.MuleManifest;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.deployment.model.api.application.ApplicationPolicyManager;
import org.mule.runtime.module.deployment.api.DeploymentListener;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.deployment.api.DeploymentServiceAware;

/**
 * Service which initializes the agent
 */
@Named("mule.agent.analytics.collector")
@Singleton
public class CollectorAgentService extends CollectorAgentBase implements MuleAgentService, DeploymentServiceAware,
        Startable, Stoppable {

    /**
     * Empty by default, so the handler scan in onCollectorStart and the copy in
     * getInternalHandlers still work when nothing is injected.
     */
    @Inject
    private List<InternalMessageHandler<?>> messageHandlerList = Collections.emptyList();

    @Inject
    private AgentApplicationPropertiesService agentApplicationPropertiesService;

    /**
     * Set in onCollectorStart to the first AppStatsHandler in messageHandlerList and left null if
     * there is none; every use checks for null.
     */
    @Nullable
    private AppStatsHandler appStatsHandler;

    @Inject
    protected ApiMetadataExtractor apiMetadataExtractor;

    /**
     * Null until setDeploymentService is called, and every method that uses it checks for null
     * first.
     */
    @Nullable
    private DeploymentService deploymentService;

    /**
     * Created on the first start and reused on later starts. unregisterListenersForAllApps removes
     * it from the deployment service and clears it, so the next start or enable(true) creates a
     * fresh one.
     */
    @Nullable
    private DeploymentListener deploymentListener;

    /**
     * Keyed by configuration.overrideAppId(appId), the same key unregisterListeners uses, so
     * removal finds the instance that was registered. An app whose override id is null never gets
     * an entry.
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
     * The single lock for all four listener maps, so the check-then-put and remove steps for one
     * app are not interleaved with those of another thread.
     */
    private final Object notificationListenersLock = new Object();

    @Override
    protected void onCollectorStart() {

        // Register the notification listeners and policies for all the deployed
        // applications
        registerListenersForAllApps();

        // Find the AppStatsHandler app and set reference for easy access
        for (InternalMessageHandler<?> handler : messageHandlerList) {
            // The break keeps only the first AppStatsHandler if several are injected.
            if (handler instanceof AppStatsHandler) {
                appStatsHandler = (AppStatsHandler) handler;
                break;
            }
        }
    }

    @Override
    public void start() {
        startCollector(4);

        if (deploymentService != null) {
            // register a listener to register the notification listeners when
            // an application is deployed
            if (deploymentListener == null) {
                // The listener is created once and reused on later starts, until
                // unregisterListenersForAllApps clears it.
                deploymentListener = new CollectorDeploymentListener();
            }
            deploymentService.addDeploymentListener(deploymentListener);
        }
    }

    @Override
    public void enable(boolean state) {
        super.enable(state);
        // enable(false) removed the deployment listener; once the agent has started, enable(true)
        // adds it again as start() does.
        if (state && configuration.isAgentStarted() && deploymentService != null && deploymentListener == null) {
            deploymentListener = new CollectorDeploymentListener();
            deploymentService.addDeploymentListener(deploymentListener);
        }
    }

    @Override
    public void stop() {
        stopCollector();
    }

    @Override
    protected void onCollectorStop() {
        // Clear the listeners registered in the NotificationsRegistry
        unregisterListenersForAllApps();
    }

    /**
     * This is injected by the container
     * 
     * @param deploymentService
     */
    @Override
    public void setDeploymentService(@Nullable DeploymentService deploymentService) {
        // May be set to null, which turns start, enable and both bulk register and unregister
        // methods into no-ops for deployments.
        this.deploymentService = deploymentService;
    }

    @Nullable
    @Override
    protected Properties getAgentAppProps(String applicationName) {
        // Returns null when no properties service was injected, so callers must handle a null
        // result.
        if (agentApplicationPropertiesService != null) {
            return agentApplicationPropertiesService.getPropertiesForApplication(applicationName);
        }
        return null;
    }

    public List<InternalMessageHandler> getInternalHandlers() {
        // Returns a copy, so a caller that changes the list does not change the injected handlers.
        return new ArrayList<>(messageHandlerList);
    }

    /**
     * Adds the four listeners for one app to that app's NotificationListenerRegistry. It does
     * nothing if the registry is null, has no NotificationListenerRegistry, or the override id is
     * null. Each kind is added only if its map lacks the id, so a second call for the same app,
     * for example from onCollectorStart and then onDeploymentSuccess, adds no duplicates.
     * Exceptions are logged, not thrown, so one failing app does not stop the loop in
     * registerListenersForAllApps. Kinds added before the failure stay registered and recorded.
     */
    private void registerListeners(String appId, Registry registry) {
        if (registry != null) {
            registry.lookupByType(NotificationListenerRegistry.class).ifPresent(notificationsRegistry -> {
                try {
                    LOGGER.info("Registering listeners for application {}", appId);
                    String overrideAppId = configuration.overrideAppId(appId);

                    if (overrideAppId == null) {
                        // This return leaves only the lambda, skipping this app.
                        return;
                    }
                    synchronized (notificationListenersLock) {
                        if (!connectorListeners.containsKey(overrideAppId)) {
                            ConnectorNotificationListener connectorListener = new ConnectorNotificationListener(
                                    pipelineRegistry, overrideAppId);
                            notificationsRegistry.registerListener(connectorListener);
                            connectorListeners.put(overrideAppId, connectorListener);
                        }
                        if (!processorListeners.containsKey(overrideAppId)) {
                            ProcessorNotificationListener processorListener = new ProcessorNotificationListener(
                                    pipelineRegistry, logWriter, overrideAppId);
                            notificationsRegistry.registerListener(processorListener);
                            processorListeners.put(overrideAppId, processorListener);
                        }
                        if (!extensionListeners.containsKey(overrideAppId)) {
                            HttpExtensionNotificationListener extensionListener = new HttpExtensionNotificationListener(
                                    pipelineRegistry, logWriter, overrideAppId);
                            notificationsRegistry.registerListener(extensionListener);
                            extensionListeners.put(overrideAppId, extensionListener);
                        }
                        if (!customListeners.containsKey(overrideAppId)) {
                            CustomNotificationListener customListener = new CustomNotificationListener(
                                    customMetricHandler, overrideAppId);
                            notificationsRegistry.registerListener(customListener);
                            customListeners.put(overrideAppId, customListener);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("Could not register listeners for application " + appId, e);
                }
            });
        }
    }

    /**
     * The log config file is generated for each app, even when registerListeners skipped it for a
     * null override id or a missing registry.
     */
    void registerListenersForAllApps() {
        // Register all existing deployed applications
        if (deploymentService != null) {
            for (Application app : deploymentService.getApplications()) {
                registerListeners(app.getArtifactName(), app.getRegistry());
                filebeatConfig.generateAppLogConfigFile(app.getArtifactName(), app.getRegionClassLoader());
            }
        }
    }

    /**
     * Removes the listeners of every deployed app and then detaches the deployment listener. After
     * this, later deployments and undeployments are not seen until start or enable(true) adds a
     * listener again.
     */
    void unregisterListenersForAllApps() {
        if (deploymentService != null) {
            for (Application app : deploymentService.getApplications()) {
                unregisterListeners(app);
            }
            if (deploymentListener != null) {
                deploymentService.removeDeploymentListener(deploymentListener);
                deploymentListener = null;
            }
        }
    }

    /**
     * Removes the listeners by the same overridden id used when they were registered. Map.remove
     * returns null when nothing is recorded, so calling this twice, or for an app that was never
     * registered, unregisters nothing.
     */
    private void unregisterListeners(Application app) {
        Registry registry = app.getRegistry();
        if (registry != null) {
            registry.lookupByType(NotificationListenerRegistry.class).ifPresent(notificationsRegistry -> {
                String appId = configuration.overrideAppId(app.getArtifactName());
                if (appId != null) {
                    LOGGER.info("Un-registering listeners for application {}", appId);
                    synchronized (notificationListenersLock) {

                        // Each listener is dropped from its map even if unregisterListener throws
                        // later, because the remove comes first.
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
                }
            });
        }
    }

    /**
     * Registers the header-injection policy only when the feature is enabled and both the override
     * id and the worker hash are non-null. Failures are logged, so the rest of deployment handling
     * still runs.
     */
    private void registerHeaderInjectionPolicy(String appName, Application app) {
        if (!configuration.isHeaderInjectionEnabled()) {
            return;
        }

        // From here on appName holds the overridden id, which is used for the worker hash and the
        // error message.
        appName = configuration.overrideAppId(appName);
        if (appName == null) {
            return;
        }

        String workerHash = configuration.generateWorkerHash(appName);
        if (workerHash == null) {
            return;
        }
        try {
            ApplicationPolicyManager policyManager = app.getPolicyManager();

            PolicyUtils.registerHeaderInjectionPolicy(policyManager, workerHash);
        } catch (Exception e) {
            LOGGER.error("Failed to register http-header-injection policy for app: " + appName
                    + ". This may affect Anypoint Visualization functionality", e);
        }
    }

    /**
     * Does nothing when no AppStatsHandler was found. Otherwise the API ids are stored under the
     * overridden app id, and the product version is set again on each deployment.
     */
    private void provideAppStatsExtraFields(String appName, Registry registry) {
        // Provide the AppStatsHandler with the set of API IDs used by the app
        if (appStatsHandler != null) {
            appStatsHandler.addApiIds(configuration.overrideAppId(appName),
                    apiMetadataExtractor.getApiIds(registry));
            appStatsHandler.setMuleVersion(MuleManifest.getProductVersion());
        }
    }

    /**
     * Inner class, so it shares the outer service's maps, lock and deployment service with the
     * start and stop paths.
     */
    private class CollectorDeploymentListener implements DeploymentListener {

        @Override
        public void onDeploymentSuccess(String appName) {
            // Runs before the enabled check, so it is called on every successful deployment, even
            // while the collector is disabled.
            completeDelayedInitialization();

            if (configuration.isEnabled()) {
                // The steps below run only while the collector is enabled; a deployment seen while
                // disabled is not marked deployed and gets no listeners.
                configuration.setAppDeployed(appName);

                if (agentApplicationPropertiesService != null) {
                    configuration.addAppSpecificProperties(appName,
                            agentApplicationPropertiesService.getPropertiesForApplication(appName));
                }

                if (deploymentService != null) {
                    // findApplication can return null here; that case is only logged and the
                    // per-app setup is skipped.
                    Application app = deploymentService.findApplication(appName);

                    if (app != null) {
                        Registry registry = app.getRegistry();
                        // Setup order: listeners, then the header policy, then API ids and
                        // version, then the log config file.
                        registerListeners(appName, registry);
                        registerHeaderInjectionPolicy(appName, app);
                        provideAppStatsExtraFields(appName, registry);
                        filebeatConfig.generateAppLogConfigFile(appName, app.getRegionClassLoader());
                    } else {
                        LOGGER.error("Application not found: " + appName);
                    }
                }
            }
        }

        /**
         * Runs whether or not the collector is enabled. Listeners, pipelines and custom metrics are
         * removed under the overridden app id they were registered with.
         */
        @Override
        public void onUndeploymentStart(String appName) {
            // When the app cannot be found, listener removal is skipped, but the pipeline,
            // custom-metric, log-file and property cleanup below still runs.
            Application app = deploymentService != null ? deploymentService.findApplication(appName) : null;
            if (app != null) {
                unregisterListeners(app);
            }
            // Pipelines and custom metrics are keyed by the overridden id, matching how the
            // listeners created them.
            pipelineRegistry.unregister(configuration.overrideAppId(appName));
            if (appStatsHandler != null) {
                appStatsHandler.unregisterApp(appName);
            }
            customMetricHandler.unregister(configuration.overrideAppId(appName));
            filebeatConfig.deleteAppLogConfigFile(appName);
            configuration.removeAppSpecificProperties(appName);
            configuration.setAppUndeployed(appName);
        }
    }

}
