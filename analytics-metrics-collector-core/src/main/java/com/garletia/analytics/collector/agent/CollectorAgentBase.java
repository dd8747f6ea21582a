/*
 * Drives the collector lifecycle shared by runtime-specific agents. startCollector records state
 * in the shared Configuration and then either initializes at once (RTF, hybrid, or a known org id)
 * or parks internalInit in a one-shot executor, which a subclass fires through
 * completeDelayedInitialization. internalInit opens the four log writers, writes Filebeat files
 * for hybrid deployments, starts a background GeoDB download, then calls onCollectorStart. Its
 * finally block marks the collector running and releases the init latch whatever happened.
 * stopCollector runs onCollectorStop and closes the writers. loadAppSpecificProperties merges
 * agent, visualizer and YAML properties for one app.
 */
package com.garletia.analytics.collector.agent;

import com.google.common.util.concurrent.Uninterruptibles;
import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.configuration.ConfigurationLevel;
import com.garletia.agent.configuration.Type;
import com.garletia.agent.services.Switcher;
import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.config.DeploymentType;
import com.garletia.analytics.collector.config.FilebeatConfigurator;
import com.garletia.analytics.collector.config.GeoDbDownloader;
import com.garletia.analytics.collector.config.OneTimeThreadExecutor;
import com.garletia.analytics.collector.config.SingleTimeoutTaskExecutor;
import com.garletia.analytics.collector.config.model.RuntimeConfig;
import com.garletia.analytics.collector.log.CustomMetricLogWriter;
import com.garletia.analytics.collector.log.MetricLogWriter;
import com.garletia.analytics.collector.log.MetricV2LogWriter;
import com.garletia.analytics.collector.log.RawApiMetricLogWriter;
import com.garletia.analytics.collector.metrics.PipelineRegistry;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class CollectorAgentBase implements Switcher {

    protected static final Logger LOGGER = LogManager.getLogger(CollectorAgentBase.class);

    @Configurable(method = "isEnabledByDefault")
    protected boolean enabled;

    /**
     * A dynamic, global setting that startCollector copies into configuration only when it is
     * non-null.
     */
    @Configurable(type = Type.DYNAMIC, level = ConfigurationLevel.GLOBAL)
    @Nullable
    protected RuntimeConfig runtimeConfig;

    @Inject
    protected Configuration configuration;
    @Inject
    protected FilebeatConfigurator filebeatConfig;
    @Inject
    protected PipelineRegistry pipelineRegistry;
    @Inject
    protected CustomMetricHandler customMetricHandler;
    @Inject
    protected MetricLogWriter logWriter;
    @Inject
    protected MetricV2LogWriter v2LogWriter;
    @Inject
    protected RawApiMetricLogWriter rawApiLogWriter;
    @Inject
    protected GeoDbDownloader geoDbDownloader;
    @Inject
    protected CustomMetricLogWriter customMetricLogWriter;

    /**
     * Set by startCollector when initialization is delayed and cleared by internalInit. It is
     * volatile because a deployment callback thread reads it.
     */
    @Nullable
    volatile OneTimeThreadExecutor delayedInitializer;

    /**
     * Counted down once and never reset, so after the first initialization
     * awaitInitializationComplete returns immediately.
     */
    private CountDownLatch initCompletionLatch = new CountDownLatch(1);

    private SingleTimeoutTaskExecutor geoDbDownloadExecutor = new SingleTimeoutTaskExecutor(
        "GeoDb-Scheduled-%d", 30, TimeUnit.MINUTES);

    @Inject
    protected YamlApplicationPropertiesService yamlApplicationPropertiesService;

    protected abstract void onCollectorStart();

    /**
     * Runs before the configuration's enabled check, so it runs even when the collector turns out
     * to be disabled.
     */
    protected void onCollectorPreStart() {}

    protected abstract void onCollectorStop();

    /**
     * Retrieve agent application properties.
     * 
     * @param applicationName
     *            The application to retrieve properties for.
     * @return The properties or {@code null} if the product does not have a set of application properties
     */
    @Nullable
    protected abstract Properties getAgentAppProps(String applicationName);

    public boolean isEnabledByDefault() {
        return true;
    }

    public void enable(boolean state) {

        LOGGER.debug("Enable: {}", state);

        // Enabling starts the collector only if the agent has already started; otherwise only the
        // flag changes. The flag is written after the start or stop, so isEnabled still reports
        // the old state while that runs.
        if (state) {
            if (configuration.isAgentStarted()) {
                startCollector(configuration.getMuleMajorVersion());
            }

        } else {
            stopCollector();
        }

        this.enabled = state;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    private void internalInit() {

        try {
            // The finally block also runs on this return, on the disabled return and on
            // exceptions, so in every case the collector is marked running, the delayed
            // initializer is cleared and waiters are released.
            if (configuration.isRunning()) {
                // Already started
                return;
            }

            onCollectorPreStart();

            if (!configuration.isEnabled()) {
                LOGGER.info("Not configured or disabled");
                return;
            }

            LOGGER.info("Starting");

            configuration.logConfiguration();

            // The writers are opened before onCollectorStart so that listeners registered there
            // have somewhere to write.
            logWriter.init(configuration);
            v2LogWriter.init(configuration);
            rawApiLogWriter.init(configuration);
            customMetricLogWriter.init(configuration);

            if (configuration.getDeploymentType() == DeploymentType.HYBRID) {
                filebeatConfig.generateFilebeatConfigFile();
                filebeatConfig.generateMetricLogConfigFile();
            }

            // Data file will be downloaded in a background thread
            geoDbDownloadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    geoDbDownloader.download();
                }
            });

            onCollectorStart();
        } finally {
            configuration.setRunning(true);
            delayedInitializer = null;
            initCompletionLatch.countDown();
        }
    }

    protected void startCollector(int muleMajorVersion) {
        LOGGER.debug("Start request");

        // State is recorded before the branch below because the deployment type and org id are
        // read back from configuration, which may have just received runtimeConfig.
        configuration.setMuleMajorVersion(muleMajorVersion);

        if (runtimeConfig != null) {
            configuration.setRuntimeConfig(runtimeConfig);
        }

        configuration.setAgentStarted(true);

        final DeploymentType type = configuration.getDeploymentType();

        // Without RTF, hybrid or a known org id, setup waits for the first application deployment
        // to trigger it.
        if (type == DeploymentType.RTF || type == DeploymentType.HYBRID || configuration.getOrgId() != null) {
            internalInit();

        } else {
            LOGGER.info("Delaying initialization until application deployment. DeploymentType: " + type);
            delayedInitializer = new OneTimeThreadExecutor(new Runnable() {
                @Override
                public void run() {
                    internalInit();
                }
            });
        }
    }

    protected void completeDelayedInitialization() {
        // Read once: init clears the field when it finishes.
        OneTimeThreadExecutor initializer = delayedInitializer;
        if (initializer != null) {
            initializer.trigger();
        }

        // Waits up to a minute. If initialization already ran, the latch is open and this returns
        // at once.
        awaitInitializationComplete(1, TimeUnit.MINUTES);
    }

    protected void awaitInitializationComplete(long timeout, TimeUnit unit) {
        // Keeps waiting through interrupts; on timeout it only logs a warning and carries on.
        if (!Uninterruptibles.awaitUninterruptibly(initCompletionLatch, timeout, unit)) {
            LOGGER.warn("Initialization timed out");
        }
    }

    public void stopCollector() {
        LOGGER.debug("Stop request");
        // Writers are closed only if the collector ran with the configuration enabled, but the
        // running flag is cleared in every case.
        if (configuration.isRunning() && configuration.isEnabled()) {
            LOGGER.info("Stopping");

            onCollectorStop();

            logWriter.close();
            v2LogWriter.close();
            rawApiLogWriter.close();
            customMetricLogWriter.close();
        }
        configuration.setRunning(false);
    }

    protected void loadAppSpecificProperties(String appId, Map<String, String> muleProperties) {
        // An app whose id is overridden to null gets no properties.
        String overrideAppId = configuration.overrideAppId(appId);

        if (overrideAppId == null) {
            return;
        }

        Properties agentAppProps = getAgentAppProps(overrideAppId);

        if (agentAppProps != null) {
            configuration.addAppSpecificProperties(overrideAppId, agentAppProps);
        }
        Properties vizMuleProps = new Properties();

        // Only Mule properties whose key starts with the visualizer namespace are copied, and they
        // are stored under the overridden id.
        for (Entry<String, String> entry : muleProperties.entrySet()) {
            if (entry.getKey().startsWith(Configuration.VISUALIZER_PROPERTY_NAMESPACE)) {
                vizMuleProps.setProperty(entry.getKey(), entry.getValue());
            }
        }

        configuration.addAppSpecificProperties(overrideAppId, vizMuleProps);

        configuration.addAppSpecificProperties(overrideAppId,
            yamlApplicationPropertiesService.getPropertiesForApplication(overrideAppId));
    }
}
