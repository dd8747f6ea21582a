/*
 * Writes one info log line for each API the gateway reports as deployed, built from the API's
 * tracking info and its own string form.
 */
package com.garletia.mule.runtime.gw.analytics;

import com.garletia.mule.runtime.gw.deployment.api.ApiDeploymentListener;
import com.garletia.mule.runtime.gw.model.Api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports, for each API the gateway deploys, whether its analytics are tracked.
 */
public class AnalyticsApiDeploymentListener implements ApiDeploymentListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(AnalyticsApiDeploymentListener.class);

    @Override
    public void onApiDeploymentSuccess(Api api) {
        // Only successful deployments reach this class.
        LOGGER.info("Analytics {} for {}", api.getTrackingInfo().isTracked() ? "tracked" : "not tracked", api);
    }
}
