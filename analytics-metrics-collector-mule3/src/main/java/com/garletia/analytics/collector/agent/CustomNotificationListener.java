/*
 * Forwards Mule custom notifications that carry the custom-metric action to a CustomMetricHandler,
 * tagging each with the application id given at construction. The notification's source object is
 * passed on as the metric, and a refusal from the handler is only logged.
 */
package com.garletia.analytics.collector.agent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.api.context.notification.ServerNotification;
import org.mule.context.notification.CustomNotification;

public class CustomNotificationListener implements org.mule.api.context.notification.CustomNotificationListener<CustomNotification> {

    private static final Logger LOGGER = LogManager.getLogger(CustomNotificationListener.class);
    private CustomMetricHandler customMetricHandler;
    private String appId;

    public CustomNotificationListener(CustomMetricHandler customMetricHandler, String appId) {
        this.customMetricHandler = customMetricHandler;
        this.appId = appId;
    }

    /**
     * The parameter is typed as ServerNotification, so the instanceof check below is what limits
     * handling to CustomNotification.
     */
    @Override
    public void onNotification(ServerNotification notification) {
        LOGGER.debug("ServerNotification: {}", notification);
        // Only CustomNotification instances carrying this action are forwarded. Everything else is
        // ignored.
        if (notification instanceof CustomNotification && notification.getAction() == CustomMetricHandler.CUSTOM_METRIC_NOTIFICATION_ID) {
            // The source is handed over without any type check. Whether it is accepted is up to
            // logMetric's boolean result.
            Object metric = notification.getSource();
            // A refused metric is only logged at debug level and never retried.
            if (!customMetricHandler.logMetric(metric, appId)) {
                LOGGER.debug("Custom metric cannot be logged");
            }
        }
    }
}
