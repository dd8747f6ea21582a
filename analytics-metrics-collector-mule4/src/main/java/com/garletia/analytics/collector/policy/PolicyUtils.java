package com.garletia.analytics.collector.policy;

import com.garletia.analytics.collector.config.Configuration;

import java.util.Collections;

import org.mule.runtime.deployment.model.api.application.ApplicationPolicyManager;

/**
 * The policies the collector adds to applications.
 */
public final class PolicyUtils {

    public static final String HEADER_INJECTION_POLICY_ID = "http-header-injection";

    private PolicyUtils() {
    }

    /**
     * Adds the policy that sets the x-anypnt-app-worker header, with the worker hash, on the
     * application's outbound HTTP requests, so the receiving app can tell where they come from.
     */
    public static void registerHeaderInjectionPolicy(ApplicationPolicyManager policyManager, String workerHash) {
        policyManager.addPolicy(HEADER_INJECTION_POLICY_ID,
                Collections.singletonMap(Configuration.HTTP_APP_WORKER_HEADER, workerHash));
    }
}
