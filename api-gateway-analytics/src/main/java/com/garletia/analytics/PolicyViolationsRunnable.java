/*
 * Drains the policy violations queue in batches and posts each batch through the platform REST
 * client. It mirrors AnalyticsRunnable: a run does nothing when the store is closed, the queue is
 * empty or there is no REST client, and a failed post appends the batch back to the queue. After a
 * successful post, all per-policy violation counts are reset, so each policy can again queue
 * violations up to the threshold.
 */
package com.garletia.analytics;

import com.garletia.analytics.utils.AnalyticsPropertiesUtil;
import com.garletia.module.client.APIPlatformClientCoreExtension;
import com.garletia.module.client.model.HttpEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.apache.log4j.Logger;

public class PolicyViolationsRunnable implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(PolicyViolationsRunnable.class);

    private AnalyticsCache analyticsCache;

    private final Queue<HttpEvent> policyViolationsQueue;
    private final PolicyViolationsThreshold policyViolationsThreshold;
    private final APIPlatformClientCoreExtension coreExtension;
    private final int batchSize;

    public PolicyViolationsRunnable(AnalyticsCache analyticsCache,
                                     PolicyViolationsThreshold policyViolationsThreshold,
                                    APIPlatformClientCoreExtension coreExtension) {
        this.analyticsCache = analyticsCache;
        this.policyViolationsQueue = analyticsCache.getDB(AnalyticsCoreExtension.POLICY_VIOLATIONS_DB_NAME).getQueue(AnalyticsCoreExtension.POLICY_VIOLATIONS_QUEUE_NAME);
        this.policyViolationsThreshold = policyViolationsThreshold;
        this.coreExtension = coreExtension;
        // Taken as configured here.
        this.batchSize = AnalyticsPropertiesUtil.getAnalyticsEventsBatchSize();
    }

    @Override
    public void run() {
        try {
            if (analyticsCache.getDB(AnalyticsCoreExtension.POLICY_VIOLATIONS_DB_NAME).isClosed()) {
                return;
            }

            if (policyViolationsQueue.isEmpty()) {
                LOGGER.trace("Policy Violations event queue is empty, skipping run.");
                return;
            }

            // Without a rest client nothing can be posted, so the events stay on the queue.
            if (coreExtension.getRestClient() == null) {
                return;
            }

            //List that contains all related items to be sent to analytics
            final List<HttpEvent> events = new ArrayList<>();

            // Stops at batchSize or when the queue is empty.
            while (events.size() < batchSize && policyViolationsQueue.peek() != null ) {
                HttpEvent event = policyViolationsQueue.poll();
                events.add(event);
            }

            LOGGER.trace("Attempting to send " + events.size() + " policy violation events to analytics ingest.");

            try {
                if (coreExtension.getRestClient() != null) {
                    coreExtension.getRestClient().postHttpEvents(events);
                    // The counts are reset only after a successful post. After a failed post they
                    // keep growing, so the listener keeps dropping violations beyond the threshold
                    // until a later send succeeds.
                    this.policyViolationsThreshold.reset();
                    LOGGER.info(events.size() + " policy violation events were sent to analytics ingest.");
                }
            } catch (Exception e) {
                LOGGER.warn("Error sending policy violation events to analytics ingest: " + e.getMessage());

                // Polled events are appended back so that a later run can retry them.
                for (HttpEvent event : events) {
                    policyViolationsQueue.add(event);
                }
            }
        } catch (Throwable t) {
            LOGGER.error("Error processing policy violations: " + t.getMessage(), t);
        }
    }

}
