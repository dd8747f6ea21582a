/*
 * Counts policy violations per policy id in memory and compares them with a fixed threshold,
 * through one process-wide instance. The listener increments a policy's count for each blocked
 * request and queues the event only while the count is within the threshold.
 * PolicyViolationsRunnable clears all counts after each successful send.
 */
package com.garletia.analytics;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class PolicyViolationsThreshold {

    /**
     * Set by the first call to create. Later calls return this instance and ignore their
     * arguments.
     */
    private static PolicyViolationsThreshold INSTANCE = null;

    private ConcurrentMap<Integer, Long> policyViolationsCount;
    private final long threshold;

    private PolicyViolationsThreshold(int threshold, File databaseFile) {
        this.threshold = threshold;
        // The count map starts empty, so every policy begins at zero.
        this.policyViolationsCount = new ConcurrentHashMap<>();
    }

    public static PolicyViolationsThreshold create(int threshold, File databaseFile) {
        if (INSTANCE == null) {
            INSTANCE = new PolicyViolationsThreshold(threshold, databaseFile);
        }
        return INSTANCE;
    }

    public long increaseViolationsCount(Integer policyId) {
        // merge is atomic on ConcurrentHashMap, so concurrent increments of one policy each get a
        // distinct count: the first call returns 1, the next 2. A null policyId throws.
        return policyViolationsCount.merge(policyId, 1L, Long::sum);
    }

    public long retrieveViolationsCount(Integer policyId) {
        Long val = policyViolationsCount.get(policyId);
        // Returns 0 for a policy that has not been counted since the last reset.
        return val != null ? val : 0;
    }

    public long getThreshold() {
        return this.threshold;
    }

    public boolean exceedsThreshold(Integer policyId) {
        Long val = policyViolationsCount.get(policyId);
        // True once the count has reached the threshold; with threshold 3, a count of 3 already
        // returns true.
        return val != null && val >= this.threshold;
    }

    public void reset() {
        // Clears the counts of all policies at once.
        this.policyViolationsCount.clear();
    }
}
