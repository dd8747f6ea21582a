package com.garletia.mule.runtime.gw.analytics.cache;

import com.garletia.mule.runtime.gw.api.analytics.AnalyticsHttpEvent;
import com.garletia.mule.runtime.gw.queue.SizeLimitedQueueFactory;

import java.util.Objects;
import java.util.Queue;
import java.util.function.Function;

import org.mapdb.DB;

/**
 * Factory of regular and policy violation analytics events caches
 */
public class AnalyticsEventCacheFactory {

    private final SizeLimitedQueueFactory factory;
    private final DB regularEventsDb;
    private final DB violationsEventsDb;

    /**
     * Regular and violation events go to separate databases, so both caches can use the same queue
     * name without sharing a queue.
     */
    public AnalyticsEventCacheFactory(DB regularEventsDb, DB violationsEventsDb) {
        this.regularEventsDb = regularEventsDb;
        this.violationsEventsDb = violationsEventsDb;
        factory = new SizeLimitedQueueFactory();
    }

    /**
     * Creates a new regular events cache. The cache is composed of a single queue with a determined max size.
     *
     * @param name queue name
     * @param cacheCapacity queue max size
     * @return regular events cache
     */
    public AnalyticsEventCache createRegularEventCache(String name,
                                                       int cacheCapacity) {
        // The queue is looked up by name in the database, so the same name reaches the same stored
        // queue.
        Queue<AnalyticsHttpEvent> regularQueue = regularEventsDb.getQueue(name);

        return new AnalyticsEventCache(factory.createCircularQueue(regularQueue, cacheCapacity), name);
    }

    /**
     * Creates a new policy violations cache. The cache is composed of a partitioned queue. The queue max size and the max size
     * for each partition is determined.
     *
     * @param name queue name
     * @param cacheCapacity queue max size
     * @param violationThreshold partition max size
     * @return policy violations cache
     */
    public AnalyticsEventCache createPolicyViolationsCache(String name,
                                                           int cacheCapacity,
                                                           int violationThreshold) {
        Queue<AnalyticsHttpEvent> violationsQueue = violationsEventsDb.getQueue(name);

        // Partitions by policy id, so the violation threshold caps how many events each policy can
        // hold. An event without a policy violation fails here with a NullPointerException.
        Function<AnalyticsHttpEvent, String> partitioner = event -> {
            Objects.requireNonNull(event.getPolicyViolation(), "Policy violation must be present in the Analytics event for " +
                    "this queue");
            return event.getPolicyViolation().getPolicyId().toString();
        };

        return new AnalyticsEventCache(factory.createCircularPartitionedQueue(violationsQueue,
                                                                              cacheCapacity,
                                                                              violationThreshold,
                                                                              partitioner),
                                       name);
    }

}
