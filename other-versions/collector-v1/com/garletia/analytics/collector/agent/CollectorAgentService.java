/*
 * Wires analytics collection into the runtime. On start it applies the runtime configuration,
 * prepares the log writer and Filebeat config files, and attaches connector, processor and custom
 * notification listeners to every deployed application and to each one configured later. On stop
 * it detaches those listeners and closes the writer. Listeners are kept in maps keyed by the
 * overridden app id, so registration and removal must apply the same overrideAppId mapping.
 * setDeploymentService must be called before doStart, which uses the deployment service without a
 * null check.
 */
package com.garletia.analytics.collector.agent;

import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.configuration.ConfigurationLevel;
import com.garletia.agent.configuration.Type;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.ConfigurableAgentService;
import com.garletia.agent.services.application.properties.AgentApplicationPropertiesService;
import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.config.FilebeatConfigurator;
import com.garletia.analytics.collector.config.PipelineRegistry;
import com.garletia.analytics.collector.config.model.RuntimeConfig;
import com.garletia.analytics.collector.log.MetricLogWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.context.notification.NotificationException;
import org.mule.module.launcher.AbstractDeploymentListener;
import org.mule.module.launcher.DeploymentService;
import org.mule.module.launcher.DeploymentServiceAware;
import org.mule.module.launcher.application.Application;

/**
 * This is the container of all the Analytics handlers.
 */
@Named("mule.agent.analytics.collector")
@Singleton
public class CollectorAgentService extends ConfigurableAgentService implements DeploymentServiceAware
{
    private static final Logger LOGGER = LogManager.getLogger(CollectorAgentService.class);

    /**
     * Dynamic, global-level setting that is pushed into the shared Configuration on each start, so
     * every component reading that configuration sees it.
     */
    @Configurable(type = Type.DYNAMIC, level = ConfigurationLevel.GLOBAL)
    RuntimeConfig runtimeConfig;

    @Inject
    protected Configuration configuration;

    @Inject
    protected FilebeatConfigurator filebeatConfig;

    @Inject
    protected PipelineRegistry pipelineRegistry;

    @Inject
    private CustomMetricHandler customMetricHandler;

    @Inject
    protected AppStatsHandler appStatsHandler;

    @Inject
    protected MetricLogWriter logWriter;

    /**
     * Message handlers.
     */
    @Inject
    protected List<InternalMessageHandler<?>> messageHandlerList = Collections.emptyList();

    /**
     * Service used to get application specific properties.
     */
    @Inject
    private AgentApplicationPropertiesService agentApplicationPropertiesService;

    private DeploymentService deploymentService;

    private DeploymentListener deploymentListener;

    /**
     * These maps keep each app's listeners so they can be unregistered from the same context on
     * stop. A second registration under the same id replaces the stored entry.
     */
    private final Map<String, ConnectorNotificationListener> connectorListeners = new HashMap<>();
    private final Map<String, ProcessorNotificationListener> processorListeners = new HashMap<>();
    private final Map<String, CustomNotificationListener> customListeners = new HashMap<>();

    @Override
    public void setDeploymentService(DeploymentService deploymentService) {
        this.deploymentService = deploymentService;
    }

    public List<InternalMessageHandler> getInternalHandlers()
    {
        // Returns a copy, so callers cannot change the injected list.
        return new ArrayList<>(this.messageHandlerList);
    }

    @Override
    protected void doStart() throws MuleException {
        // Applied first, so the disabled check below and every later step read this runtime
        // config.
        configuration.setRuntimeConfig(runtimeConfig);

        if(configuration.isDisabled()) {
            LOGGER.info("Not configured or disabled");
        } else {
            LOGGER.info("Starting");

            configuration.logConfiguration();

            // The writer is initialised before any listener is created with it.
            logWriter.init(configuration);

            filebeatConfig.generateFilebeatConfigFile();
            filebeatConfig.generateMetricLogConfigFile();

            // The instance is reused across restarts, so removeDeploymentListener in doStop
            // removes the same object that was added.
            if (deploymentListener == null) {
                deploymentListener = new DeploymentListener();
            }
            deploymentService.addDeploymentListener(deploymentListener);

            // This covers applications that are already deployed. The deployment listener covers
            // those configured afterwards.
            registerListenersForAllApps();
        }
    }

    @Override
    protected void doStop() throws MuleException {
        // Teardown is skipped when configuration is disabled, matching doStart, which attaches
        // nothing in that case.
        if(!configuration.isDisabled()) {
            LOGGER.info("Stopping");

            if (deploymentService != null) {
                unregisterListenersForAllApps();

                if (deploymentListener != null) {
                    deploymentService.removeDeploymentListener(deploymentListener);
                }
            }

            // The writer is closed only after the listeners have been detached from the
            // applications.
            logWriter.close();
        }
    }

    private class DeploymentListener extends AbstractDeploymentListener {

        @Override
        public void onMuleContextConfigured(String appName, MuleContext context) {
            // The app's log config file is written before its listeners are registered.
            filebeatConfig.generateAppLogConfigFile(appName);
            registerListeners(appName, context);

            if (agentApplicationPropertiesService != null) {
                // get the application specific agent properties
                configuration.setAppSpecificProperties(appName, agentApplicationPropertiesService.getPropertiesForApplication(appName));
            }
        }



        @Override
        public void onUndeploymentSuccess(String appName) {
            // Undeployment clears every per-app registration and cache under the id it was kept with.
            String appId = configuration.overrideAppId(appName);
            pipelineRegistry.unregister(appId);
            appStatsHandler.unregisterApp(appId);
            customMetricHandler.unregister(appId);

            // The log config file uses the raw application name, as when it was generated, not the
            // overridden id used for the pipeline, stats cache and custom handler just above.
            filebeatConfig.deleteAppLogConfigFile(appName);

            //delete app-specific agent properties
             if (agentApplicationPropertiesService != null) {
                  configuration.setAppSpecificProperties(appName, null);
            }
        }

    }

    public void registerListeners(String appId, MuleContext appMuleContext)
    {
        // An application without a context is skipped and gets no listeners.
        if (appMuleContext != null) {
            try {
                LOGGER.info("Registering listeners for application {}", appId);

                // From here on the overridden id names the pipelines, keys the maps and appears in
                // the error log. The info line above shows the raw name.
                appId = configuration.overrideAppId(appId);

                // Each listener is stored in its map before it is registered. If a registration
                // throws, the exception is only logged, the listeners after it are not created,
                // and the earlier ones stay recorded.
                ConnectorNotificationListener connectorListener = new ConnectorNotificationListener(pipelineRegistry, logWriter, configuration, appId);
                connectorListeners.put(appId, connectorListener);
                appMuleContext.registerListener(connectorListener);

                ProcessorNotificationListener processorListener = new ProcessorNotificationListener(pipelineRegistry, logWriter, configuration, appId);
                processorListeners.put(appId, processorListener);
                appMuleContext.registerListener(processorListener);

                CustomNotificationListener custom =  new CustomNotificationListener(customMetricHandler, appId);
                customListeners.put(appId, custom);
                appMuleContext.registerListener(custom);

            } catch (NotificationException e)
            {
                LOGGER.error("Could not register listeners for application {}", appId);
            }
        }
    }

    private void registerListenersForAllApps()
    {
        if (deploymentService != null) {
            for (Application app : deploymentService.getApplications()) {
                registerListeners(app.getArtifactName(), app.getMuleContext());
            }
        }
    }

    private void unregisterListenersForAllApps()
    {
        if (deploymentService != null) {
            for (Application app : deploymentService.getApplications()) {
                // The lookup uses the same overridden id as registration. Otherwise the maps would
                // miss and the listeners would stay attached.
                String appName = configuration.overrideAppId(app.getArtifactName());
                MuleContext appMuleContext = app.getMuleContext();

                LOGGER.info("Un-registering listeners for application {}", appName);

                // Each listener is removed from its map and, only if one was recorded, detached
                // from this app's context. Apps with nothing recorded are passed over.
                ProcessorNotificationListener processorListener = processorListeners.remove(appName);
                if (processorListener != null) {
                    appMuleContext.unregisterListener(processorListener);
                }

                ConnectorNotificationListener connectorListener = connectorListeners.remove(appName);
                if (connectorListener != null) {
                    appMuleContext.unregisterListener(connectorListener);
                }

                CustomNotificationListener custom = customListeners.remove(appName);
                if (custom != null) {
                    appMuleContext.unregisterListener(custom);
                }
            }
        }
    }
}
