/*
 * Two schedulers from the same backoff configuration each run push on one cache with a fixed
 * delay. push drains the cache into one batch, posts it, and on a status outside 2xx or an
 * exception offers the batch back to the cache; the status it returns is handed to the scheduler.
 */
package com.garletia.mule.runtime.gw.analytics;

import com.garletia.anypoint.backoff.configuration.BackoffConfiguration;
import com.garletia.anypoint.backoff.scheduler.BackoffScheduler;
import com.garletia.anypoint.backoff.scheduler.factory.VariableExecutorBackoffSchedulerFactory;
import com.garletia.mule.runtime.gw.analytics.backoff.AnalyticsBackoffConfigurationSupplier;
import com.garletia.mule.runtime.gw.analytics.cache.AnalyticsEventCache;
import com.garletia.mule.runtime.gw.analytics.cache.AnalyticsEventCaches;
import com.garletia.mule.runtime.gw.api.analytics.AnalyticsHttpEvent;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.config.AnalyticsConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pushes the events of the cloud caches to the platform every push frequency, with one poller for
 * the regular events and one for the violations. Events the platform does not take go back into
 * their cache, and while it answers with an outage status the pollers back off.
 */
public class AnalyticsPollersManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(AnalyticsPollersManager.class);

    /**
     * The push frequency is read from it only when a poller is scheduled.
     */
    private final AnalyticsConfiguration configuration;
    private final AnalyticsEventCaches caches;
    private final ApiPlatformClient platformClient;
    private final BackoffScheduler analyticsScheduler;
    private final BackoffScheduler violationsScheduler;

    public AnalyticsPollersManager(AnalyticsConfiguration configuration, AnalyticsEventCaches caches,
                                   ApiPlatformClient platformClient, VariableExecutorBackoffSchedulerFactory schedulerFactory) {
        this.configuration = configuration;
        this.caches = caches;
        this.platformClient = platformClient;
        // Built once and shared by both schedulers.
        BackoffConfiguration backoffConfiguration = new AnalyticsBackoffConfigurationSupplier().get();
        this.analyticsScheduler = schedulerFactory.create("analytics-poller", backoffConfiguration);
        this.violationsScheduler = schedulerFactory.create("analytics-violations-poller", backoffConfiguration);
    }

    /**
     * The first push comes one full period after this call, e.g. 60 seconds for a push frequency
     * of 60.
     */
    public void scheduleAnalyticsRunnable() {
        schedule(analyticsScheduler, caches.getRegularEventsCache());
    }

    public void schedulePolicyViolationsRunnable() {
        schedule(violationsScheduler, caches.getViolationsEventsCache());
    }

    /**
     * Stops both pollers; events still in the caches stay there.
     */
    public void shutdown() {
        analyticsScheduler.shutdown();
        violationsScheduler.shutdown();
    }

    private void schedule(BackoffScheduler scheduler, AnalyticsEventCache cache) {
        int frequency = configuration.getPushFrequency();
        // Initial delay and delay both equal the frequency, in seconds.
        scheduler.scheduleWithFixedDelay(() -> push(cache), frequency, frequency, TimeUnit.SECONDS);
    }

    /**
     * Returns the platform's answer, or 0 when there was nothing to push or the push failed.
     */
    private int push(AnalyticsEventCache cache) {
        List<AnalyticsHttpEvent> events = new ArrayList<>();
        // Drains until poll returns null, so one post carries everything the cache held, including
        // events added during the drain.
        for (AnalyticsHttpEvent event = cache.poll(); event != null; event = cache.poll()) {
            events.add(event);
        }
        if (events.isEmpty()) {
            return 0;
        }
        // Stays 0 when the post throws, so a failed call is treated like a refused one below.
        int status = 0;
        try {
            status = platformClient.postAnalyticsEvents(events);
        } catch (RuntimeException e) {
            LOGGER.warn("Unable to send analytics events of {}", cache.getName(), e);
        }
        // Integer division selects the 2xx range: 204 / 100 = 2 counts as sent, while 503 / 100 =
        // 5 and the 0 of a failure do not.
        if (status / 100 == 2) {
            LOGGER.debug("Sent {} analytics events of {}", events.size(), cache.getName());
        } else {
            LOGGER.warn("The platform answered {}; {} analytics events of {} are kept", status, events.size(), cache.getName());
            // Each event of the batch is offered back to the cache it came from, so the next run
            // tries it again.
            events.forEach(cache::offer);
        }
        return status;
    }
}
