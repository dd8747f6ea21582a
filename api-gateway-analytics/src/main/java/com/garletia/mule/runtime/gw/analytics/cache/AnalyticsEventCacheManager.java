/*
 * Opens two file-backed MapDB databases, one for regular events and one for policy violations, and
 * builds event caches in them through AnalyticsEventCacheFactory. initialise must run before the
 * cache getters return anything: it creates the databases, then the factory, then a cloud and/or
 * agent cache pair as the configuration selects. Every pair created is also recorded in the
 * available-cache lists. dispose closes both databases, which deletes their files.
 */
package com.garletia.mule.runtime.gw.analytics.cache;

import com.garletia.mule.runtime.gw.config.AnalyticsConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides caches to handle analytics events. Each cache contains a regular analytics events queue,
 * used to store standard analytics events, and a policy violations queue used to store dropped (blocked) requests.
 *
 * Caches are stored using MapDb
 */
public class AnalyticsEventCacheManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(AnalyticsEventCacheManager.class);
    private static final String CACHE_DATA_FILE_EXT = ".p";
    private static final String ANALYTICS_QUEUE_NAME = "events-queue";
    private static final String ANALYTICS_AGENT_QUEUE_NAME = "agent-events-queue";

    private final AnalyticsConfiguration configuration;
    /**
     * Null before initialise and when that kind of delivery is disabled; the getters wrap these
     * fields in Optional. In service mesh mode agentCaches is the same object as cloudCaches, so
     * it is also null if cloud events are off.
     */
    private AnalyticsEventCaches cloudCaches;
    private AnalyticsEventCaches agentCaches;
    private AnalyticsEventCacheFactory eventCacheFactory;
    /**
     * Gets one entry per createEventCaches call, so a pair shared by cloud and agent in service
     * mesh mode appears once; the getters return these lists themselves.
     */
    private List<AnalyticsEventCache> availableRegularCaches;
    private List<AnalyticsEventCache> availableViolationsCaches;
    private DB regularEventsDb;
    private DB violationsEventsDb;

    public AnalyticsEventCacheManager(AnalyticsConfiguration configuration) {
        this.configuration = configuration;
        availableRegularCaches = new ArrayList<>();
        availableViolationsCaches = new ArrayList<>();
    }

    public void initialise() {
        regularEventsDb = createDb(configuration.getAnalyticsCacheFile(), "Regular events queue");
        violationsEventsDb = createDb(configuration.getAnalyticsPolicyViolationsCacheFile(), "Violations events queue");
        eventCacheFactory = new AnalyticsEventCacheFactory(regularEventsDb, violationsEventsDb);
        if (configuration.eventsToCloudEnabled()) {
            cloudCaches = createEventCaches(ANALYTICS_QUEUE_NAME);
        }

        if (configuration.isServiceMesh()) {
            agentCaches = cloudCaches;
        } else if (configuration.eventsThroughAgentEnabled()) {
            agentCaches = createEventCaches(ANALYTICS_AGENT_QUEUE_NAME);
        }
    }

    /**
     * Disposes container resources.
     */
    public void dispose() {
        // The null checks cover dispose being called without a prior initialise.
        if (regularEventsDb != null) {
            regularEventsDb.close();
        }

        if (violationsEventsDb != null) {
            violationsEventsDb.close();
        }
    }

    public Optional<AnalyticsEventCaches> getCloudCaches() {
        return Optional.ofNullable(cloudCaches);
    }

    public Optional<AnalyticsEventCaches> getAgentCaches() {
        return Optional.ofNullable(agentCaches);
    }

    public List<AnalyticsEventCache> getAvailableRegularCaches() {
        return availableRegularCaches;
    }

    public List<AnalyticsEventCache> getAvailablePolicyViolationsCache() {
        return availableViolationsCaches;
    }

    /**
     * Both databases use the same queue name; they are separate files, so the regular and
     * violations queues don't collide.
     */
    private AnalyticsEventCaches createEventCaches(String queueName) {
        AnalyticsEventCache regularEventCache =
                eventCacheFactory.createRegularEventCache(queueName,
                                                          configuration.getCacheCapacity());
        AnalyticsEventCache policyViolationCache =
                eventCacheFactory.createPolicyViolationsCache(queueName,
                                                              configuration.getPolicyViolationsCacheCapacity(),
                                                              configuration.getPolicyViolationThreshold());

        availableRegularCaches.add(regularEventCache);
        availableViolationsCaches.add(policyViolationCache);

        return new AnalyticsEventCaches(regularEventCache, policyViolationCache);
    }

    /**
     * Leftover files are deleted first, so each start begins with empty queues. If opening still
     * fails, the files are cleaned again and one more attempt is made; a second failure is
     * rethrown as a RuntimeException carrying the error text.
     */
    private DB createDb(File cacheFile, String cacheName) {
        LOGGER.debug("Preemptive clean of cache files");
        cleanDbFiles(cacheFile, cacheName);
        DB db;
        try {
            db = makeDB(cacheFile);
        } catch (Throwable throwable) {
            LOGGER.warn("There was an error attempting to open {}. Resetting it to its factory settings. {}",
                        cacheName,
                        throwable);
            cleanDbFiles(cacheFile, cacheName);
            try {
                db = makeDB(cacheFile);
            } catch (Throwable secondAttemptError) {
                LOGGER.warn("Failed to open Analytics DB. New attempt for {} failed. {}", cacheName, secondAttemptError);
                throw new RuntimeException("New attempt to open " + cacheName + "failed. " + secondAttemptError);
            }
        }
        return db;
    }

    void cleanDbFiles(File cacheFile, String cacheName) {
        // If we for some reason have a partial cache file and no data file or the other way around we will try to delete both
        File dataFile = new File(cacheFile.getAbsolutePath() + CACHE_DATA_FILE_EXT);
        if (cacheFile.exists() || dataFile.exists()) {
            try {
                Files.deleteIfExists(cacheFile.toPath());
                Files.deleteIfExists(dataFile.toPath());
            } catch (IOException e) {
                LOGGER.warn("There was an error attempting to delete {}. Error was: {}", cacheName, e);
            }
        }
    }

    private DB makeDB(File file) {
        // Transactions off, memory-mapped files and asynchronous writes favour speed over
        // durability. deleteFilesAfterClose means dispose or JVM shutdown removes the files, so
        // queued events are not kept across restarts.
        return DBMaker.newFileDB(file)
                .transactionDisable()
                .mmapFileEnable()
                .asyncWriteEnable()
                .closeOnJvmShutdown()
                .deleteFilesAfterClose()
                .make();
    }
}
