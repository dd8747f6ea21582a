/*
 * Records gateway throttling notifications as policy violations. onNotification receives a generic
 * ServerNotification, keeps only GatewayThrottlingNotification instances, and passes each to the
 * inherited processNotification; the other overrides read the flow, source URI and policy id and
 * name from the notification and its Mule event. The base class is given a null event queue, and
 * isPolicyViolation answers true for any message.
 */
package com.garletia.analytics;

import com.garletia.gateway.notification.GatewayThrottlingNotification;
import com.garletia.module.client.APIPlatformClientCoreExtension;
import com.garletia.module.client.model.HttpEvent;

import java.net.URI;
import java.util.Queue;

import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.context.notification.CustomNotificationListener;
import org.mule.api.context.notification.ServerNotification;

public class AnalyticsGatewayThrottlingNotificationListener extends AnalyticsNotificationListener<GatewayThrottlingNotification> implements CustomNotificationListener<GatewayThrottlingNotification>
{
    public AnalyticsGatewayThrottlingNotificationListener(MuleContext muleContext, Queue<HttpEvent> policyViolationsQueue, PolicyViolationsThreshold policyViolationsThreshold, APIPlatformClientCoreExtension coreExtension)
    {
        super(muleContext, null, policyViolationsQueue, policyViolationsThreshold, coreExtension);
    }

    @Override
    public void onNotification(ServerNotification notification)
    {
        // The check is needed because the CustomNotificationListener callback is typed to
        // ServerNotification; unlike the connector listener, no start or end filter is applied
        // here before processNotification.
        if (notification instanceof GatewayThrottlingNotification)
        {
            processNotification((GatewayThrottlingNotification) notification);
        }
    }

    @Override
    public FlowConstruct getFlowConstructFromNotification(GatewayThrottlingNotification notification)
    {
        return notification.getMuleEvent().getFlowConstruct();
    }

    @Override
    public URI getSourceURIFromNotification(GatewayThrottlingNotification notification)
    {
        return notification.getMuleEvent().getMessageSourceURI();
    }

    @Override
    public boolean isStartNotification(GatewayThrottlingNotification notification)
    {
        return notification.getAction() == 110001;
    }

    @Override
    public boolean isEndNotification(GatewayThrottlingNotification notification)
    {
        return notification.getAction() == 110002 ||
               notification.getAction() == 110004;
    }

    @Override
    public Integer getPolicyId(GatewayThrottlingNotification notification)
    {
        return notification.getPolicyId();
    }

    @Override
    public String getPolicyName(GatewayThrottlingNotification notification)
    {
        return notification.getPolicyName();
    }

    @Override
    protected boolean isPolicyViolation(MuleMessage muleMsg)
    {
        // Any message passed in counts as a violation, whatever its content.
        return true;
    }
}
