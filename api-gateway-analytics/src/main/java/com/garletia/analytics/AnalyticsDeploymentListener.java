/*
 * Hooks into app and domain deployments only at context creation: for each new Mule context it
 * registers a connector message listener, which gets both the event and policy violation queues,
 * and a gateway throttling listener, which gets only the violations queue. The queues and
 * threshold are resolved once in the constructor and shared by every context this instance sees.
 * The other deployment callbacks do nothing.
 */
package com.garletia.analytics;

import com.garletia.module.client.APIPlatformClientCoreExtension;
import com.garletia.module.client.model.HttpEvent;

import java.util.Queue;

import org.apache.log4j.Logger;
import org.mule.api.MuleContext;
import org.mule.context.notification.NotificationException;
import org.mule.module.launcher.DeploymentListener;

public class AnalyticsDeploymentListener implements DeploymentListener
{
    private final Queue<HttpEvent> queue;
    private final Queue<HttpEvent> policyViolationsQueue;
    private final APIPlatformClientCoreExtension coreExtension;
    private static final Logger LOGGER = Logger.getLogger(AnalyticsDeploymentListener.class);
    private final PolicyViolationsThreshold policyViolationsThreshold;

    public AnalyticsDeploymentListener(AnalyticsCache cache, PolicyViolationsThreshold policyViolationsThreshold, APIPlatformClientCoreExtension coreExtension)
    {
        // getDB returns null for a name that was never registered, so both DBs must have been
        // created through AnalyticsCache.createDB before this constructor runs.
        this.queue = cache.getDB(AnalyticsCoreExtension.ANALYTICS_DB_NAME).<HttpEvent>getQueue(AnalyticsCoreExtension.ANALYTICS_QUEUE_NAME);
        this.policyViolationsQueue = cache.getDB(AnalyticsCoreExtension.POLICY_VIOLATIONS_DB_NAME).<HttpEvent>getQueue(AnalyticsCoreExtension.POLICY_VIOLATIONS_QUEUE_NAME);
        this.policyViolationsThreshold = policyViolationsThreshold;
        this.coreExtension = coreExtension;
    }

    @Override
    public void onDeploymentStart(String appName) {

    }

    @Override
    public void onDeploymentSuccess(String appName)
    {
    }

    @Override
    public void onDeploymentFailure(String appName, Throwable throwable) {

    }

    @Override
    public void onUndeploymentStart(String appName) {
    }

    @Override
    public void onUndeploymentSuccess(String appName) {
    }

    @Override
    public void onUndeploymentFailure(String appName, Throwable throwable) {
    }

    @Override
    public void onMuleContextCreated(String appName, MuleContext muleContext)
    {
        // Without a REST client no listener is added for this context.
        if(coreExtension.getRestClient() !=null) {
            try {
                // If this first registration throws, the second is skipped and the context gets no
                // analytics listener from this hook.
                muleContext.registerListener(new AnalyticsConnectorMessageNotificationListener(muleContext, queue, policyViolationsQueue, policyViolationsThreshold, coreExtension));
                muleContext.registerListener(new AnalyticsGatewayThrottlingNotificationListener(muleContext, policyViolationsQueue, policyViolationsThreshold, coreExtension));
            } catch (NotificationException e) {
                LOGGER.error("Unable to register listener for collecting analytics. Reason: " + e.getMessage());
                // Intentionally not re-throwing the exception
            }
        }
    }

    @Override
    public void onMuleContextInitialised(String appName, MuleContext muleContext) {
    }

    @Override
    public void onMuleContextConfigured(String appName, MuleContext muleContext) {
    }
}
