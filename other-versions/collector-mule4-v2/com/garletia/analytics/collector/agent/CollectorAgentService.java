/*
 * Runs as a Mule agent service that attaches metric-capturing notification listeners to each
 * deployed application and removes them again. start launches the collector job through the base
 * class and subscribes a deployment listener. onCollectorStart and onCollectorStop register or
 * unregister listeners for every app the deployment service currently knows, while the deploy and
 * undeploy callbacks handle apps that come and go while the collector runs. Four maps keyed by the
 * overridden app ID track which listeners exist, and every access to them holds
 * notificationListenersLock.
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

/**
 * Capture agent metrics and process them to be sent to the data platform for analysis.
 */
@Named("mule.agent.analytics.collector")
@Singleton
public class CollectorAgentService extends CollectorAgentBase implements MuleAgentService, DeploymentServiceAware, Startable, Stoppable {

    /**
     * Injected handlers; the empty default keeps the loop in onCollectorStart and the copy in
     * getInternalHandlers working if the field is never injected.
     */
    @Inject
    private List<InternalMessageHandler<?>> messageHandlerList = Collections.emptyList();
    
    /**
     * May be null, in which case onDeploymentSuccess skips copying per-app properties into the
     * configuration.
     */
    @Inject
    private AgentApplicationPropertiesService agentApplicationPropertiesService;
    
    /**
     * First AppStatsHandler found in messageHandlerList by onCollectorStart; stays null if the
     * list holds none, which unregisterApp tolerates.
     */
    private AppStatsHandler appStatsHandler;
    
    /**
     * Set through setDeploymentService; while it is null, start adds no deployment listener and
     * both the register-all and unregister-all methods do nothing.
     */
    private DeploymentService deploymentService;
    
    /**
     * Created lazily in start and reused if it still exists; unregisterListenersForAllApps removes
     * it from the deployment service and nulls it, so the next start builds a fresh one.
     */
    private DeploymentListener deploymentListener;
        
    /**
     * Per-app listener maps keyed by the ID from configuration.overrideAppId, not the raw artifact
     * name. A present key means that listener was handed to the app's notification registry, which
     * keeps collector start and a deploy callback reaching the same app from registering it twice.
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
     * One monitor for all four maps, so an app's four entries are added or removed as a group.
     */
    private final Object notificationListenersLock = new Object();

    /**
     * Implement {@link Startable} interface to provide work once the mule context is initialized.
     */
    @Override
    public void start() {
        // The collector job is started before the deployment subscription. If setDeploymentService
        // has not been called by now, later deploys and undeploys are not followed.
        startCollector(4);
        if (deploymentService != null) {
            if (deploymentListener == null) {
                deploymentListener = new CollectorDeploymentListener();
            }
            deploymentService.addDeploymentListener(deploymentListener);
        }
    }

    /**
     * Called when the collector job is started.
     */
    @Override
    protected void onCollectorStart() {
        // Listeners are attached to apps already deployed before the stats handler is picked; the
        // loop keeps only the first AppStatsHandler, so later ones in the list are ignored.
        registerListenersForAllApps();
        for (InternalMessageHandler<?> handler : messageHandlerList) {
            if (handler instanceof AppStatsHandler) {
                appStatsHandler = (AppStatsHandler)handler;
                break;
            }
        }
    }
    
    /**
     * Implement {@link Stoppable} interface to provide work before the mule context is disposed.
     */
    @Override
    public void stop() {
        // Listener cleanup lives in onCollectorStop, not here.
        stopCollector();
    }
    
    /**
     * Called when the collector job is stopped.
     */
    @Override
    protected void onCollectorStop() {
        // This also detaches the deployment listener, so apps deployed after stop get no listeners
        // until start runs again.
        unregisterListenersForAllApps();
    }
    
    /**
     * Implement {@link DeploymentServiceAware} interface to be able to manage deployed apps.
     */
    @Override
    public void setDeploymentService(DeploymentService deploymentService) {
        this.deploymentService = deploymentService;       
    }
    
    /**
     * Return list of {@link InternalMessageHandler} that are registered within DI.
     */
    public List<InternalMessageHandler> getInternalHandlers() {
        // Returns a copy, so callers can add or remove entries without changing the injected list.
        return new ArrayList<>(messageHandlerList);
    }
    
    /**
     * Called when mule container is ready or when a new app is deployed in order to register listeners for processors metrics.
     * 
     * @param appId the application id registering listeners.
     * @param registry the application registry.
     */
    private void registerListeners(String appId, Registry registry) {
        // A null registry, or one without a NotificationListenerRegistry, skips the app without
        // touching the maps, so a later call for the same app can still register.
        if (registry != null) {
            registry.lookupByType(NotificationListenerRegistry.class).ifPresent(notificationsRegistry -> {
                try {

                    LOGGER.info("Registering listeners for application {}", appId);
                    
                    // Map keys and the ID given to each listener both use the overridden ID; if
                    // two apps map to the same overridden ID, only the first one gets listeners.
                    final String overrideAppId = configuration.overrideAppId(appId);
                    
                    synchronized(notificationListenersLock) {
                        // Each listener type is checked on its own, so a repeat call for an app
                        // adds only the types not yet in their maps.
                        if (!connectorListeners.containsKey(overrideAppId)) {
                            ConnectorNotificationListener connectorListener = new ConnectorNotificationListener(pipelineRegistry, logWriter, overrideAppId);
                            connectorListeners.put(overrideAppId, connectorListener);
                            notificationsRegistry.registerListener(connectorListener);
                        }

                        if (!processorListeners.containsKey(overrideAppId)) {
                            ProcessorNotificationListener processorListener = new ProcessorNotificationListener(pipelineRegistry, logWriter, overrideAppId);
                            processorListeners.put(overrideAppId, processorListener);
                            notificationsRegistry.registerListener(processorListener);
                        }
                        
                        if (!extensionListeners.containsKey(overrideAppId)) {
                            HttpExtensionNotificationListener extensionListener = new HttpExtensionNotificationListener(pipelineRegistry, logWriter, overrideAppId);
                            extensionListeners.put(overrideAppId, extensionListener);
                            notificationsRegistry.registerListener(extensionListener);
                        }
                        
                        if (!customListeners.containsKey(overrideAppId)) {
                            // Unlike the other three, the custom listener feeds
                            // customMetricHandler instead of a pipeline from pipelineRegistry.
                            CustomNotificationListener customListener = new CustomNotificationListener(customMetricHandler, overrideAppId);
                            customListeners.put(overrideAppId, customListener);
                            notificationsRegistry.registerListener(customListener);
                        }
                    }
                } catch (Exception e) {
                    // Errors are logged rather than thrown, so a failure for one app neither stops
                    // registerListenersForAllApps from reaching the rest nor aborts the deploy
                    // callback.
                    LOGGER.error("Could not register listeners for application " + appId, e);
                }
            });
        }
    }
    
    /**
     * Called when collector job is starting to register all deployed applications.
     */
    private void registerListenersForAllApps() {
        if (deploymentService != null) {
            // Covers apps deployed before the collector started, which the deployment listener
            // never reported.
            for (Application app : deploymentService.getApplications()) {
                registerListeners(app.getArtifactName(), app.getRegistry());
            }
        }
    }
    
    /**
     * Called when collector job is stopping to unregister listeners from all applications.
     */
    private void unregisterListenersForAllApps() {
        if (deploymentService != null) {
            for (Application app : deploymentService.getApplications()) {
                Registry registry = app.getRegistry();
                if (registry != null) {
                    // Apps without a registry or NotificationListenerRegistry are skipped
                    // entirely, including the unregisterApp cleanup below.
                    registry.lookupByType(NotificationListenerRegistry.class).ifPresent(notificationsRegistry -> {
                        LOGGER.info("Un-registering listeners for application {}", app.getArtifactName());
                        
                        String appId = app.getArtifactName();
                        // Converts to the same overridden key that registerListeners used, so the
                        // removals below find the right entries.
                        appId = configuration.overrideAppId(appId);
                        
                        synchronized(notificationListenersLock) {
                            // remove both drops the entry and returns it, so a listener already
                            // removed by onUndeploymentStart comes back null and is not
                            // unregistered twice.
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
                        
                        // Runs outside the lock because it clears per-app state held by other
                        // components, not the listener maps.
                        unregisterApp(appId);
                    });                    
                }
            }
            
            // Detaching and nulling the deployment listener makes the next start create and add a
            // new one instead of reusing this instance.
            if (deploymentListener != null) {
                deploymentService.removeDeploymentListener(deploymentListener);
                deploymentListener = null;
            }
        }
    }
    
    /**
     * Unregister all collector related and internal metrics handlers for an app.
     * 
     * @param appName the application name.
     */
    private void unregisterApp(String appName) {
        // Cleanup order: pipelines, app stats, custom metrics, the per-app log config file, then
        // the app's properties and deployed flag in the configuration.
        pipelineRegistry.unregister(appName);
        
        // appStatsHandler is set only after onCollectorStart has run and found one.
        if (appStatsHandler != null) {
            appStatsHandler.unregisterApp(appName);
        }
        
        customMetricHandler.unregister(appName);
        
        filebeatConfig.deleteAppLogConfigFile(appName);
        
        configuration.removeAppSpecificProperties(appName);
        configuration.setAppUndeployed(appName);
    }
    
    /**
     * Register the http header injection policy within the application, unless header injection is disabled.
     */
    private void registerHeaderInjectionPolicy(String appName, Application app) {
        // The disabled flag is checked first, so no worker hash is generated and the policy
        // manager is not touched.
        if (configuration.isHeaderInjectionDisabled()) {
            return;
        }
        
        appName = configuration.overrideAppId(appName);
        
        try {
            ApplicationPolicyManager policyManager = app.getPolicyManager();
            // The hash is built from the overridden ID, the same ID the listeners for this app
            // use.
            String workerHash = configuration.generateWorkerHash(appName);
            PolicyUtils.registerHeaderInjectionPolicy(policyManager, workerHash);
            
        } catch (Exception ex) {
            // Failure is logged, not rethrown, so onDeploymentSuccess still completes for this
            // app.
            LOGGER.error("Failed to register http-header-injection policy for app: " + appName +
                    ". This may affect Anypoint Visualization functionality", ex);
        }
    }
    
    /**
     * DeploymentListener that gets notified on application deploy and undeploy in order to register notification listeners.
     */
    private class CollectorDeploymentListener implements DeploymentListener {
        
        @Override
        public void onArtifactInitialised(final String appName, Registry registry) {
            // The log config file created at initialisation is checked later by
            // checkAppLogConfigFile in onDeploymentSuccess and deleted by unregisterApp.
            filebeatConfig.generateAppLogConfigFile(appName);
        }
        
        @Override
        public void onDeploymentSuccess(final String appName) {
            completeDelayedInitialization();
            // The deployed flag is set before the lookup below, so it is recorded even when the
            // app cannot be found.
            configuration.setAppDeployed(appName);
            
            filebeatConfig.checkAppLogConfigFile(appName);
            
            if (agentApplicationPropertiesService != null) {
                // App-specific properties are stored under the raw deployment name.
                configuration.addAppSpecificProperties(appName, 
                        agentApplicationPropertiesService.getPropertiesForApplication(appName));
            }
            
            // Looked up by raw name; if the deployment service no longer has the app, listeners
            // and the header policy are skipped and only an error is logged.
            Application app = deploymentService.findApplication(appName);
            if (app != null) {
                
                Registry registry = app.getRegistry();
                
                // register listeners for the new app's metrics capturing.
                registerListeners(appName, registry);
                
                registerHeaderInjectionPolicy(appName, app);
                
            } else {
                LOGGER.error("Application not found: " + appName);
            }
        }
        
        @Override
        public void onUndeploymentStart(final String appName) {
            // unregister all Collector related listeners for this app: they leave the maps and
            // the app's registry, so a redeployment under the same name registers new ones.
            final String appId = configuration.overrideAppId(appName);
            // The registry lookup happens before taking the lock; a missing app or registry yields
            // an empty Optional, which skips the unregister calls but still clears all four map
            // entries.
            final Application app = deploymentService.findApplication(appName);
            final Optional<NotificationListenerRegistry> notificationsRegistry = app != null && app.getRegistry() != null
                    ? app.getRegistry().lookupByType(NotificationListenerRegistry.class) : Optional.empty();
            synchronized(notificationListenersLock) {
                final ProcessorNotificationListener processorListener = processorListeners.remove(appId);
                final ConnectorNotificationListener connectorListener = connectorListeners.remove(appId);
                final HttpExtensionNotificationListener extensionListener = extensionListeners.remove(appId);
                final CustomNotificationListener customListener = customListeners.remove(appId);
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
            // Per-app state is cleared even when no listener registry was found.
            unregisterApp(appName);
        }
    }
}
