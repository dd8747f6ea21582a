// Stand-in for the API gateway runtime (Mule 4): the analytics service the gateway offers applications.
package com.garletia.mule.runtime.gw.api.analytics;

public interface GatewayAnalytics {

  AnalyticsStatus status(String appName, String flowName);
}
