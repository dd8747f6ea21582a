/*
 * Uses the notification's action id to choose between starting and finishing an analytics event in
 * the handler; any other action is ignored.
 */
package com.garletia.mule.runtime.gw.analytics.notification;

import com.garletia.mule.runtime.gw.analytics.AnalyticsEventHandler;

import org.mule.runtime.api.notification.ConnectorMessageNotification;
import org.mule.runtime.api.notification.ConnectorMessageNotificationListener;

/**
 * Starts an analytics event when a source receives a message (801) and finishes it when the
 * source answers (805) or fails (806).
 */
public class AnalyticsConnectorMessageNotificationListener
        implements ConnectorMessageNotificationListener<ConnectorMessageNotification> {

    private final AnalyticsEventHandler eventHandler;

    public AnalyticsConnectorMessageNotificationListener(AnalyticsEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    @Override
    public void onNotification(ConnectorMessageNotification notification) {
        // The action ids are compared as plain numbers.
        int action = notification.getAction().getActionId();
        if (action == 801) {
            eventHandler.startEvent(notification);
        } else if (action == 805 || action == 806) {
            eventHandler.finishEvent(notification);
        }
    }
}
