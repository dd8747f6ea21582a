/*
 * Filters Mule connector message notifications and passes the start action and the two end actions
 * to the inherited processNotification; any other action is dropped here. The remaining overrides
 * supply what the base class reads from a notification: the flow, a source URI parsed from the
 * endpoint string, and the policy id and name taken from the message's invocation properties. Both
 * the event queue and the policy violations queue are forwarded unchanged to the base class.
 */
package com.garletia.analytics;

import com.garletia.module.client.APIPlatformClientCoreExtension;
import com.garletia.module.client.model.HttpEvent;

import java.net.URI;
import java.util.Queue;

import org.mule.api.MuleContext;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.context.notification.ConnectorMessageNotificationListener;
import org.mule.context.notification.ConnectorMessageNotification;

public class AnalyticsConnectorMessageNotificationListener extends AnalyticsNotificationListener<ConnectorMessageNotification> implements ConnectorMessageNotificationListener<ConnectorMessageNotification>
{
    public AnalyticsConnectorMessageNotificationListener(MuleContext muleContext, Queue<HttpEvent> queue, Queue<HttpEvent> policyViolationsQueue, PolicyViolationsThreshold policyViolationsThreshold, APIPlatformClientCoreExtension coreExtension)
    {
        super(muleContext, queue, policyViolationsQueue, policyViolationsThreshold, coreExtension);
    }

    @Override
    public void onNotification(ConnectorMessageNotification connectorMessageNotification)
    {
        if (isStartNotification(connectorMessageNotification) || isEndNotification(connectorMessageNotification))
        {
            processNotification(connectorMessageNotification);
        }
    }

    @Override
    public FlowConstruct getFlowConstructFromNotification(ConnectorMessageNotification notification)
    {
        return notification.getFlowConstruct();
    }

    @Override
    public URI getSourceURIFromNotification(ConnectorMessageNotification notification)
    {
        // URI.create throws IllegalArgumentException when the endpoint string is not a valid URI.
        return URI.create(notification.getEndpoint());
    }

    @Override
    public boolean isStartNotification(ConnectorMessageNotification notification)
    {
        return notification.getAction() == 801;
    }

    @Override
    public boolean isEndNotification(ConnectorMessageNotification notification)
    {
        // Action 805 or 806 counts as an end; a notification matching neither this nor
        // isStartNotification is ignored by onNotification.
        return notification.getAction() == 805 ||
                notification.getAction() == 806;
    }

    @Override
    public Integer getPolicyId(ConnectorMessageNotification notification)
    {
        // The cast throws ClassCastException if the property holds another type, while a null
        // value passes through as null.
        return (Integer) notification.getSource().getInvocationProperty("_policyId");
    }

    @Override
    public String getPolicyName(ConnectorMessageNotification notification)
    {
        return (String) notification.getSource().getInvocationProperty("_policyName");
    }
}
