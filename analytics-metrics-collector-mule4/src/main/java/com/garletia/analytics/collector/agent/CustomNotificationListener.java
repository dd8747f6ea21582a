/*
 * Passes a custom notification to the custom metric handler only when its action id equals
 * CustomMetricHandler.CUSTOM_METRIC_NOTIFICATION_ID, along with the notification's source and this
 * listener's app id. Every other custom notification is ignored. A false result from the handler
 * is only logged at debug level and never thrown.
 */
package com.garletia.analytics.collector.agent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.runtime.api.notification.CustomNotification;

/**
 * Hands the metric of an application's custom metric notification to the custom metric handler.
 */
public class CustomNotificationListener
        implements org.mule.runtime.api.notification.CustomNotificationListener<CustomNotification> {

    private static final Logger LOGGER = LogManager.getLogger(CustomNotificationListener.class);
    private final CustomMetricHandler customMetricHandler;
    private final String appId;

    public CustomNotificationListener(CustomMetricHandler customMetricHandler, String appId) {
        this.customMetricHandler = customMetricHandler;
        this.appId = appId;
    }

    @Override
    public void onNotification(CustomNotification notification) {
        LOGGER.debug("CustomNotification: {}", notification);
        // The && short-circuits, so logMetric runs only for the matching id, and only its false
        // result reaches the debug log.
        if (notification.getAction().getActionId() == CustomMetricHandler.CUSTOM_METRIC_NOTIFICATION_ID
                && !customMetricHandler.logMetric(notification.getSource(), appId)) {
            LOGGER.debug("Custom metric cannot be logged");
        }
    }
}
