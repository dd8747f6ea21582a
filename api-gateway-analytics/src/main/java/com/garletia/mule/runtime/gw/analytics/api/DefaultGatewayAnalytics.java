/*
 * Answers whether analytics is on for an application and flow by looking up the matching Api
 * through ApiService. A tracked Api yields ENABLED and an untracked one DISABLED, both carrying
 * the Api key. When no Api matches, the status is DISABLED with a null key, so callers get a
 * status object in every case.
 */
package com.garletia.mule.runtime.gw.analytics.api;

import com.garletia.mule.runtime.gw.api.analytics.AnalyticsStatus;
import com.garletia.mule.runtime.gw.api.analytics.GatewayAnalytics;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.model.Api;

import java.util.Optional;

public class DefaultGatewayAnalytics implements GatewayAnalytics {

    private final ApiService apiService;

    public DefaultGatewayAnalytics(ApiService apiService) {
        this.apiService = apiService;
    }

    @Override
    public AnalyticsStatus status(String appName, String flowName) {
        final Optional<Api> api = apiService.find(appName, flowName);

        return api.map(value -> {
            if (value.getTrackingInfo().isTracked()) {
                return new AnalyticsStatus(AnalyticsStatus.Status.ENABLED, appName, flowName, value.getKey());
            } else {
                return new AnalyticsStatus(AnalyticsStatus.Status.DISABLED, appName, flowName, value.getKey());
            }
        }).orElseGet(() -> new AnalyticsStatus(AnalyticsStatus.Status.DISABLED, appName, flowName, null));
    }
}
