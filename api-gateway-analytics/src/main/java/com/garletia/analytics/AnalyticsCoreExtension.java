/*
 * Core extension that, when analytics is enabled, opens two MapDB stores through a shared
 * AnalyticsCache, one for HTTP events and one for policy violations, plus a policy violations
 * threshold backed by its own file. start then registers AnalyticsDeploymentListener instances for
 * apps and domains and, when an analytics URI is configured, schedules one push task per store;
 * without that URI the queues are exposed through each context's registry instead.
 * initialiseCoreExtension must run first, since the listeners and tasks fetch the DBs by name.
 * stop drains both schedulers and then closes every DB.
 */
package com.garletia.analytics;

import com.garletia.analytics.utils.AnalyticsPropertiesUtil;
import com.garletia.gateway.extension.GatewayEntitlementValidationCoreExtension;
import com.garletia.module.client.APIPlatformClientCoreExtension;
import com.garletia.module.client.utils.ApiPlatformPropertiesUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.mule.MuleCoreExtensionDependency;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.context.notification.ConnectorMessageNotificationListener;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.registry.RegistrationException;
import org.mule.config.bootstrap.BootstrapException;
import org.mule.config.i18n.CoreMessages;
import org.mule.context.notification.ConnectorMessageNotification;
import org.mule.context.notification.ServerNotificationManager;
import org.mule.module.launcher.DeploymentListener;
import org.mule.module.launcher.DeploymentService;
import org.mule.util.concurrent.NamedThreadFactory;

public class AnalyticsCoreExtension extends GatewayEntitlementValidationCoreExtension implements DeploymentListener
{
    private static final Logger LOGGER = Logger.getLogger(AnalyticsCoreExtension.class);
    private static final String CACHE_FILE_DEFAULT = "api-platform-analytics.db";
    private static final String POLICY_VIOLATIONS_FILE_PREFIX_DEFAULT = "api-platform-analytics-policy-violations";
    /**
     * Appended to the policy violations path to name the threshold's file, so the default gives
     * api-platform-analytics-policy-violations.db, a different path from the one passed to
     * createDB.
     */
    private static final String DB_FILE_SUFFIX = ".db";

    /**
     * Registry keys under which onMuleContextCreated exposes the two MapDB queues when no
     * analytics URI is set.
     */
    public static final String ANALYTICS_QUEUE = "_analyticsQueue";
    public static final String ANALYTICS_POLICY_VIOLATION_QUEUE = "_analyticsPolicyViolationQueue";
    public static final String POLICY_VIOLATIONS_QUEUE_NAME = "violations";
    /**
     * The DB names are keys in AnalyticsCache's map; the queue names select a queue inside each
     * DB.
     */
    public static final String ANALYTICS_DB_NAME = "analytics_db";
    public static final String ANALYTICS_QUEUE_NAME = "events";
    public static final String POLICY_VIOLATIONS_DB_NAME = "violations_db";

    private APIPlatformClientCoreExtension apiPlatformClientCoreExtension;
    private DeploymentService deploymentService;
    /**
     * Each push task has its own single-thread scheduler, so a slow events push does not hold back
     * the violations push, and fixed-rate runs of one task never overlap.
     */
    private final ScheduledExecutorService schedulerAnalytics = Executors.newScheduledThreadPool(1, new NamedThreadFactory("agw-analytics"));
    private final ScheduledExecutorService schedulerPolicyViolations = Executors.newScheduledThreadPool(1, new NamedThreadFactory("agw-policy-violations"));
    private PolicyViolationsThreshold policyViolationsThreshold;
    private AnalyticsCache analyticsCache = new AnalyticsCache();
    /**
     * Cleared only when initialisation hits an unexpected Throwable; isEnabled then returns false,
     * so start and onMuleContextCreated do nothing for the rest of this instance's life.
     */
    private boolean initialisationSuccessful = true;

    public AnalyticsCoreExtension()
    {
    }

    @Override
    public void dispose()
    {
    }

    @Override
    public void initialiseCoreExtension() throws InitialisationException
    {
        if (isEnabled())
        {
            try
            {
                deploymentService.addDomainDeploymentListener(this);

                File folder = cacheFolder();
                // The system property overrides the path, which by default is
                // <mule.home>/.mule/api-platform-analytics.db; createDB deletes and recreates a
                // file it cannot open.
                String cacheFile = System.getProperty(AnalyticsProperties.CACHE_FILE, new File(folder, CACHE_FILE_DEFAULT).getAbsolutePath());
                analyticsCache.createDB(AnalyticsPropertiesUtil.getCacheCapacity(), cacheFile, ANALYTICS_DB_NAME);
                String policyViolationsFile = System.getProperty(AnalyticsProperties.POLICY_VIOLATIONS_FILE_PREFIX, new File(folder, POLICY_VIOLATIONS_FILE_PREFIX_DEFAULT).getAbsolutePath());
                analyticsCache.createDB(AnalyticsPropertiesUtil.getPolicyViolationsCacheCapacity(), policyViolationsFile, POLICY_VIOLATIONS_DB_NAME);
                // The threshold is created only after both DBs are open, from the violations path
                // plus .db.
                policyViolationsThreshold = PolicyViolationsThreshold.create(AnalyticsPropertiesUtil.getPolicyViolationThreshold(), new File(policyViolationsFile + DB_FILE_SUFFIX));
            }
            catch (IOException e)
            {
                // IOException and NumberFormatException are caught before the Throwable branch, so
                // they abort startup instead of merely disabling analytics.
                throw new InitialisationException(CoreMessages.createStaticMessage("Unable to initialise analytics"), e, this);
            }
            catch (NumberFormatException e)
            {
                throw new InitialisationException(CoreMessages.createStaticMessage("anypoint.platform.analytics_cache_capacity, anypoint.platform.analytics_policy_violations_threshold and anypoint.platform.analytics_policy_violations_cache_capacity properties must be numbers."), e, this);
            }
            catch (Throwable initialisationException)
            {
                // Any other failure is logged, stop shuts both schedulers and closes whatever DBs
                // were already opened, and only then is the flag cleared, leaving the extension
                // loaded but disabled.
                LOGGER.error("Analytics core extension could not be initialised, error description is: " + initialisationException.getMessage());
                safeStop();
                initialisationSuccessful = false;
            }
        }
    }

    @Override
    public String getName()
    {
        return "API Gateway Analytics Collector";
    }

    @Override
    public synchronized void start() throws MuleException
    {
        if (isEnabled())
        {
            try
            {
                // Both frequencies are parsed before any listener is added, so a non-numeric
                // property fails start with nothing registered.
                int pushFreq = AnalyticsPropertiesUtil.getPushFrequency();
                int policyViolationsPushFreq = AnalyticsPropertiesUtil.getPolicyViolationsPushFrequency();
                // Separate listener instances serve app and domain deployments; each looks up both
                // queues at construction, so the DBs must already be open.
                deploymentService.addDeploymentListener(new AnalyticsDeploymentListener(analyticsCache, policyViolationsThreshold, apiPlatformClientCoreExtension));
                deploymentService.addDomainDeploymentListener(new AnalyticsDeploymentListener(analyticsCache, policyViolationsThreshold, apiPlatformClientCoreExtension));
                if (ApiPlatformPropertiesUtil.getAnalyticsUri() != null)
                {
                    schedulerAnalytics.scheduleAtFixedRate(new AnalyticsRunnable(analyticsCache, apiPlatformClientCoreExtension), pushFreq, pushFreq, TimeUnit.SECONDS);
                    // The first violations push waits two seconds longer than the first events
                    // push, e.g. pushFreq 60 gives a first run at 62 s, then it repeats every
                    // policyViolationsPushFreq seconds.
                    schedulerPolicyViolations.scheduleAtFixedRate(new PolicyViolationsRunnable(analyticsCache, policyViolationsThreshold, apiPlatformClientCoreExtension), pushFreq + 2, policyViolationsPushFreq, TimeUnit.SECONDS);
                }
            }
            catch (NumberFormatException e)
            {
                throw new BootstrapException(CoreMessages.createStaticMessage("anypoint.platform.analytics_push_freq and anypoint.platform.analytics_policy_violations_push_freq properties must be numbers."), e);
            }

        }
    }

    @Override
    public void stop() throws MuleException
    {
        // stop does not check isEnabled; shutdown lets a running push finish but rejects new runs,
        // and since these schedulers are final fields a later start cannot schedule on them again.
        schedulerAnalytics.shutdown();
        schedulerPolicyViolations.shutdown();
        // A push still running finishes before its queue's DB is closed.
        try
        {
            // Waits up to 30 seconds per scheduler in turn, so up to 60 seconds in all; closeAll
            // runs whether or not the waits finished in time.
            schedulerAnalytics.awaitTermination(30, TimeUnit.SECONDS);
            schedulerPolicyViolations.awaitTermination(30, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag; the DBs are still closed below.
            Thread.currentThread().interrupt();
        }
        analyticsCache.closeAll();
    }

    private void safeStop()
    {
        try
        {
            // Called on the init failure path, where nothing may escape so the catch block can go
            // on to clear the flag.
            stop();
        }
        catch (Throwable stopException)
        {
            LOGGER.error(stopException.getMessage());
        }
    }

    @Override
    public void onMuleContextCreated(String artifactName, MuleContext context)
    {
        if (isEnabled())
        {
            //Register analytics queue with server repository; not needed when not using local mode
            if (ApiPlatformPropertiesUtil.getAnalyticsUri() == null)
            {
                try
                {
                    // The live MapDB queues are registered, so code in the app reads the same
                    // queues the analytics listeners write to.
                    context.getRegistry().registerObject(ANALYTICS_QUEUE, analyticsCache.getDB(ANALYTICS_DB_NAME).getQueue(ANALYTICS_QUEUE_NAME));
                    context.getRegistry().registerObject(ANALYTICS_POLICY_VIOLATION_QUEUE, analyticsCache.getDB(POLICY_VIOLATIONS_DB_NAME).getQueue(POLICY_VIOLATIONS_QUEUE_NAME));
                } catch (RegistrationException e) {
                    LOGGER.warn("There was an error exposing analytics queue trough muleRegistry", e);
                }
            }

            // Runs whether or not an analytics URI is set.
            addConnectorMessageNotification(context);
        }
    }

    private void addConnectorMessageNotification(MuleContext context)
    {
        ServerNotificationManager manager = context.getNotificationManager();
        // Skipped when the manager already maps this interface, so an existing mapping is left in
        // place.
        if(manager.getInterfaceToTypes().containsKey(ConnectorMessageNotificationListener.class)) return;
        manager.addInterfaceToType(ConnectorMessageNotificationListener.class, ConnectorMessageNotification.class);
    }

    public void setDeploymentService(DeploymentService deploymentService)
    {
        this.deploymentService = deploymentService;
    }

    @MuleCoreExtensionDependency
    public void setAPIPlatformClientCoreExtension(APIPlatformClientCoreExtension apiPlatformClientCoreExtension)
    {
        this.apiPlatformClientCoreExtension = apiPlatformClientCoreExtension;
    }

    boolean isEnabled()
    {
        // All three must hold: the analytics property, the inherited extensionLoaded flag, and no
        // failed initialisation.
        return AnalyticsPropertiesUtil.isAnalyticsEnabled() && extensionLoaded && initialisationSuccessful;
    }

    private File cacheFolder()
    {
        // If mule.home is unset, the concatenation yields the relative path null/.mule.
        File folder = new File(System.getProperty("mule.home") + File.separator + ".mule");
        if (!folder.exists())
        {
            folder.mkdirs();
        }
        return folder;
    }

}
