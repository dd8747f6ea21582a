/*
 * Drives the collector's lifecycle as a switchable agent service. enable and startCollector record
 * runtime settings in the shared Configuration, then either run internalInit at once or park it in
 * a OneTimeThreadExecutor until completeDelayedInitialization triggers it. internalInit prepares
 * the three log writers, writes hybrid config files and calls the subclass hook onCollectorStart.
 * stopCollector undoes this through onCollectorStop and by closing the writers. Configuration's
 * running flag keeps start and stop from repeating, and a one-shot latch lets callers wait for the
 * first initialization attempt to finish.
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
import com.garletia.analytics.collector.config.model.RuntimeConfig;
import com.garletia.analytics.collector.log.ApiMetricLogWriter;
import com.garletia.analytics.collector.log.MetricLogWriter;
import com.garletia.analytics.collector.log.RawApiMetricLogWriter;
import com.garletia.analytics.collector.metrics.PipelineRegistry;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class CollectorAgentBase implements Switcher {
    protected static final Logger LOGGER = LogManager.getLogger(CollectorAgentBase.class);

    /**
     * Its default comes from isEnabledByDefault; enable writes it only after starting or stopping
     * has been attempted.
     */
    @Configurable(method = "isEnabledByDefault")
    protected boolean enabled;

    /**
     * Dynamic global setting; when it is non-null, startCollector copies it into configuration
     * before initialization reads it.
     */
    @Configurable(
            type = Type.DYNAMIC,
            level = ConfigurationLevel.GLOBAL
    )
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
    protected ApiMetricLogWriter httpLogWriter;

    @Inject
    protected RawApiMetricLogWriter rawHttpLogWriter;

    /**
     * Non-null only while initialization is deferred, because internalInit clears it. Volatile so
     * that the clearing in internalInit is seen by completeDelayedInitialization whichever threads
     * they run on.
     */
    @Nullable
    volatile OneTimeThreadExecutor delayedInitializer;

    /**
     * Counted down at the end of the first internalInit call, whether it succeeded or not; the
     * field is never reassigned, so later waits return at once.
     */
    private CountDownLatch initCompletionLatch = new CountDownLatch(1);

    protected abstract void onCollectorStart();

    protected abstract void onCollectorStop();

    public boolean isEnabledByDefault() {
        return true;
    }

    /**
     * Enabling starts the collector only if the agent has already been started; otherwise the flag
     * is just recorded and startup waits for startCollector. Disabling always stops.
     */
    @Override
    public void enable(boolean state) {
        LOGGER.debug("Enable: {}", state);

        if (state) {
            if (configuration.isAgentStarted()) {
                startCollector(configuration.getMuleMajorVersion());
            }
        } else {
            stopCollector();
        }

        enabled = state;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The finally block clears delayedInitializer and releases the latch on every exit, including
     * the early returns and exceptions, so waiters are released even when start fails.
     */
    private void internalInit() {
        try {
            // Already running: a repeated trigger or a second start does nothing.
            if (configuration.isRunning()) {
                return;
            }

            if (!configuration.isEnabled()) {
                LOGGER.info("Not configured or disabled");
                return;
            }

            LOGGER.info("Starting");

            configuration.logConfiguration();

            // The writers are set up before the subclass hook runs, and setRunning(true) comes
            // last, so an exception anywhere above leaves the collector marked as not running.
            logWriter.init(configuration);
            httpLogWriter.init(configuration);
            rawHttpLogWriter.init(configuration);

            if (configuration.getDeploymentType() == DeploymentType.HYBRID) {
                filebeatConfig.generateFilebeatConfigFile();
                filebeatConfig.generateMetricLogConfigFile();
            }

            onCollectorStart();

            configuration.setRunning(true);
        } finally {
            delayedInitializer = null;
            initCompletionLatch.countDown();
        }
    }

    protected void startCollector(int muleMajorVersion) {
        LOGGER.debug("Start request");

        configuration.setMuleMajorVersion(muleMajorVersion);

        if (runtimeConfig != null) {
            configuration.setRuntimeConfig(runtimeConfig);
        }

        configuration.setAgentStarted(true);

        DeploymentType type = configuration.getDeploymentType();

        // A deployment type other than RTF or HYBRID with no org id yet waits for an app
        // deployment to trigger initialization. RTF, HYBRID, or any type that already has an org
        // id initializes immediately.
        if (type != DeploymentType.RTF && type != DeploymentType.HYBRID && configuration.getOrgId() == null) {
            LOGGER.info("Delaying initialization until application deployment. DeploymentType: " + type);

            delayedInitializer = new OneTimeThreadExecutor(new Runnable() {
                @Override
                public void run() {
                    internalInit();
                }
            });
        } else {
            internalInit();
        }
    }

    /**
     * Fires the pending initializer if there is one, then blocks for up to one minute on the
     * latch. If initialization has already run, the wait returns at once; if no initialization
     * ever runs, the caller blocks the full minute and a warning is logged.
     */
    protected void completeDelayedInitialization() {
        // Read once: init clears the field when it finishes.
        OneTimeThreadExecutor initializer = delayedInitializer;
        if (initializer != null) {
            initializer.trigger();
        }

        awaitInitializationComplete(1, TimeUnit.MINUTES);
    }

    protected void awaitInitializationComplete(long timeout, TimeUnit unit) {
        // awaitUninterruptibly keeps waiting through interrupts and returns false only on timeout.
        if (!Uninterruptibles.awaitUninterruptibly(initCompletionLatch, timeout, unit)) {
            LOGGER.warn("Initialization timed out");
        }
    }

    public void stopCollector() {
        LOGGER.debug("Stop request");

        // The subclass listeners and the writers are torn down only if the collector actually
        // started; the running flag is cleared regardless.
        if (configuration.isRunning() && configuration.isEnabled()) {
            LOGGER.info("Stopping");

            onCollectorStop();
            logWriter.close();
            httpLogWriter.close();
            rawHttpLogWriter.close();
        }

        configuration.setRunning(false);
    }

}
