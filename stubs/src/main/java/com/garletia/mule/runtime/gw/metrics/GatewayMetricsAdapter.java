// Stand-in for the API gateway runtime (Mule 4): the gateway's own request metrics.
package com.garletia.mule.runtime.gw.metrics;

import com.garletia.mule.runtime.gw.api.analytics.AnalyticsHttpEvent;

public interface GatewayMetricsAdapter {

  void requestReceived(AnalyticsHttpEvent event);
}
