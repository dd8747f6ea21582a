/*
 * Drives the start and stop of collection. startCollector initializes at once for RTF and HYBRID
 * deployments. For any other type it prepares a one-time deferred task, which
 * completeDelayedInitialization triggers and then waits on for up to ten seconds. internalInit
 * stores the Mule major version and runtime config in the shared Configuration and returns early
 * if collection is disabled. Otherwise it initializes the log writer, writes the Filebeat files
 * for hybrid deployments, calls the subclass onCollectorStart and sets the running flag. That
 * running flag prevents a second start and decides what stopCollector tears down.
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
import com.garletia.analytics.collector.config.OneTimeThreadExecutor;
import com.garletia.analytics.collector.config.PipelineRegistry;
import com.garletia.analytics.collector.config.model.RuntimeConfig;
import com.garletia.analytics.collector.log.MetricLogWriter;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base for the collector Mule agent: starts and stops the collection of logs and metrics from Mule runtimes.
 */
public abstract class CollectorAgentBase implements Switcher {
    protected static final Logger LOGGER = LogManager.getLogger(CollectorAgentBase.class);
    
    /**
     * The default comes from isEnabledByDefault, which returns true.
     */
    @Configurable(method="isEnabledByDefault")
    protected boolean enabled;  //enabled by default
    
    @Configurable(type = Type.DYNAMIC, level = ConfigurationLevel.GLOBAL)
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

    /**
     * Non-null only after startCollector has chosen the deferred path and before that task has
     * run. completeDelayedInitialization treats null as nothing to wait for.
     */
    private OneTimeThreadExecutor delayedInitializer;
    //Wait for up to 10 seconds for the delayed initialization to complete
    private CountDownLatch delayedInitCompletionLatch = new CountDownLatch(1);
    
    abstract protected void onCollectorStart();

    abstract protected void onCollectorStop();

    /**
     * @return true - always enabled
     */
    public boolean isEnabledByDefault() {
        return true;
    }
    
    @Override
    public void enable(boolean state) {
        this.enabled = state;
    }
    
    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    private void internalInit(int muleMajorVersion) {
        // Running means a previous init completed, so a repeated call changes nothing, not even
        // the stored version or runtime config.
        if (configuration.isRunning()) {
            return;
        }

        configuration.setMuleMajorVersion(muleMajorVersion);
        configuration.setRuntimeConfig(this.runtimeConfig);
        
        // The version and runtime config are stored even when collection is disabled. The running
        // flag stays false in that case, so a later call will try again.
        if (!configuration.isEnabled()) {
            LOGGER.info("Not configured or disabled");
            return;
        }

        LOGGER.info("Starting");
        configuration.logConfiguration();
        
        // If any step from here through onCollectorStart throws, running is never set.
        logWriter.init(configuration);

        if (configuration.getDeploymentType() == DeploymentType.HYBRID) {
            filebeatConfig.generateFilebeatConfigFile();
        	filebeatConfig.generateMetricLogConfigFile();
        }

        onCollectorStart();
        // Set last, so handlers that check configuration.isRunning only report enabled once start
        // has finished.
        configuration.setRunning(true);
    }

    protected void startCollector(final int muleMajorVersion) {
        DeploymentType type = configuration.getDeploymentType();
        
        // RTF and HYBRID initialize on the calling thread. Every other value, including null,
        // takes the deferred path.
        if (type == DeploymentType.RTF || type == DeploymentType.HYBRID) {
            internalInit(muleMajorVersion);
        } else {
            //initialization runs once it is triggered by completeDelayedInitialization
            delayedInitializer = new OneTimeThreadExecutor(new Runnable() {
                @Override
                public void run() {
                    internalInit(muleMajorVersion);
                    // Also reached when internalInit returned early because collection was
                    // disabled, so the waiter is released. If internalInit throws, this line is
                    // skipped and the waiter gives up after ten seconds.
                    CollectorAgentBase.this.delayedInitCompletionLatch.countDown();
                    if (CollectorAgentBase.this.delayedInitializer != null) {
                        CollectorAgentBase.this.delayedInitializer = null;
                    }
                }
            });
        }
    }

    protected void completeDelayedInitialization() {
        if (this.delayedInitializer != null) {
            this.delayedInitializer.trigger();
            // Waits at most ten seconds and ignores interrupts. On timeout only a warning is
            // logged and the caller carries on.
            if (!Uninterruptibles.awaitUninterruptibly(this.delayedInitCompletionLatch, 10l, TimeUnit.SECONDS)) {
                LOGGER.warn("Delayed initialization timed out");
            }
        }
    }
    
    public void stopCollector() {
        // The subclass stop runs and the writer is closed only after a real start while collection
        // is still enabled. The running flag is cleared in every case.
        if (configuration.isRunning() && configuration.isEnabled()) {
            LOGGER.info("Stopping");
            onCollectorStop();
            logWriter.close();
        }
        configuration.setRunning(false);
    }
}
