/*
 * Listens for Mule custom notifications on behalf of one application and passes the source of each
 * custom-metric notification to CustomMetricHandler.logMetric under that application id.
 * Notifications with any other action are ignored. A metric the handler rejects is only logged at
 * debug level, so malformed metrics never surface as errors.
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
    @Override
    public void onNotification(ServerNotification notification) {
        // only custom notifications carrying the custom metric action are handled
        if (notification instanceof CustomNotification &&
                notification.getAction() == CustomMetricHandler.CUSTOM_METRIC_NOTIFICATION_ID) {
            Object metric = ((CustomNotification)notification).getSource();
            if (!customMetricHandler.logMetric(metric, appId)) {
                LOGGER.debug("Custom metric cannot be logged");
            }
        }
    }
}
