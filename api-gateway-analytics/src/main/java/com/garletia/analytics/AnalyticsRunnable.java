/*
 * Drains the analytics event queue in batches and posts each batch through the platform REST
 * client. Each run sends at most one batch of up to batchSize events. On a failed post the batch
 * is appended back to the queue, so if run again those events are retried behind any that arrived
 * meanwhile. A run does nothing when the analytics store is closed, the queue is empty, or no REST
 * client is available.
 */
package com.garletia.analytics;

import com.garletia.analytics.utils.AnalyticsPropertiesUtil;
import com.garletia.module.client.APIPlatformClientCoreExtension;
import com.garletia.module.client.model.HttpEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsRunnable implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(AnalyticsRunnable.class);

    private final Queue<HttpEvent> queue;
    private AnalyticsCache analyticsCache;
    private final APIPlatformClientCoreExtension coreExtension;
    //size of analytics event that can be push at one time. min value is 1
    private final int batchSize;

    public AnalyticsRunnable(AnalyticsCache analyticsCache, APIPlatformClientCoreExtension coreExtension) {
        // The queue is looked up by name once here. The store itself is looked up again on every
        // run to check whether it is closed.
        this.queue = analyticsCache.getDB(AnalyticsCoreExtension.ANALYTICS_DB_NAME).getQueue(AnalyticsCoreExtension.ANALYTICS_QUEUE_NAME);
        this.analyticsCache = analyticsCache;
        this.coreExtension = coreExtension;
        int configuredBatchSize = AnalyticsPropertiesUtil.getAnalyticsEventsBatchSize();
        // For example, a configured -5 becomes 1.
        if(configuredBatchSize <= 0) {
            LOGGER.warn("Minimum value for batch size is 1, value specified was {}, setting will be defaulted to 1", configuredBatchSize);
            configuredBatchSize = 1;
        }
        this.batchSize = configuredBatchSize;
    }

    @Override
    public void run() {
        try {
            if (analyticsCache.getDB(AnalyticsCoreExtension.ANALYTICS_DB_NAME).isClosed()) {
                return;
            }

            if (queue.isEmpty()) {
                LOGGER.trace("Analytics event queue is empty, skipping run.");
                return;
            }
            // Without a rest client nothing can be posted, so the events stay on the queue.
            if (coreExtension.getRestClient() == null) {
                return;
            }
            //List that contains all related items to be sent to analytics
            final List<HttpEvent> events = new ArrayList<>();

            // Stops at batchSize or when the queue runs dry. With batchSize 100 and 250 queued
            // events, three successful runs empty the queue.
            while (events.size() < batchSize && queue.peek() != null ) {
                HttpEvent event = queue.poll();
                events.add(event);
            }
            if(LOGGER.isTraceEnabled()) {
                LOGGER.trace("Attempting to send " + events.size() + " events to analytics ingest.");
            }

            try {
                if (coreExtension.getRestClient() != null) {
                    coreExtension.getRestClient().postHttpEvents(events);
                    LOGGER.info("Sent " + events.size() + " events to analytics ingest.");
                } 
            } catch (Exception e) {
                LOGGER.error("Unable to send events to analytics ingest. Reason: " + e.getMessage());
                // The events were already removed by poll, so re-adding them is what keeps a
                // failed batch from being lost.
                for (HttpEvent event : events) {
                    queue.add(event);
                }
            }
        } catch (Throwable t) {
            // Catches Throwable so that no error escapes the task.
            LOGGER.error("Error processing analytics: " + t.getMessage(), t);
        }
    }

}
