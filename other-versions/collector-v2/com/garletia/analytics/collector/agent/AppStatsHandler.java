/*
 * Writes one app_stats metric record for each application in a grouped metrics message. A record's
 * tags are the base tags plus the app id, deployment details and the app's visualizer properties;
 * its values are the app's metric names and values. Visualizer properties are cached per app id in
 * vizProps, guarded by vizPropsLock, until unregisterApp removes the entry.
 */
package com.garletia.analytics.collector.agent;

import static com.garletia.analytics.collector.log.MetricRecord.create;
import static com.garletia.analytics.collector.util.Tuple.tuple;

import com.garletia.agent.domain.monitoring.ApplicationMetrics;
import com.garletia.agent.domain.monitoring.GroupedApplicationsMetrics;
import com.garletia.agent.domain.monitoring.Metric;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.analytics.collector.config.DeploymentType;
import com.garletia.analytics.collector.log.MetricRecord;
import com.garletia.analytics.collector.util.Maps;
import com.garletia.analytics.collector.util.Tuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;

import net.jcip.annotations.GuardedBy;

@Named("mule.agent.analytics.appstats")
@Singleton
public class AppStatsHandler extends AbstractMessageHandler implements InternalMessageHandler<GroupedApplicationsMetrics> {
  @GuardedBy("vizPropsLock") final Map<String, Map<String, String>> vizProps = new HashMap<>();
  private final Object vizPropsLock = new Object();

  @Override
  public boolean handle(GroupedApplicationsMetrics message) {
    if (!isEnabled() || message == null)
      return false;

    for (ApplicationMetrics groupedMetrics : message.getMetricsByApplicationName().values()) {
      // An app for which overrideAppId returns null is skipped and gets no record.
      String groupName = configuration.overrideAppId(groupedMetrics.getApplicationName());
      if (groupName == null)
        continue;

      List<Tuple<String,String>> tags  = createBaseTags();
      tags.add(tuple("app_id", groupName));

      DeploymentType deploymentType = configuration.getDeploymentType();
      if ( deploymentType != null ) {
        tags.add(tuple("deployment_type", deploymentType.name()));
      }

      String publicIP = configuration.getPublicIP();
      if ( publicIP != null ) {
        tags.add(tuple("public_ip", publicIP));
      }

      String hash = configuration.getDeploymentHash();
      if (hash != null) {
        tags.add(tuple("deployment_hash", hash));
      }

      // Visualizer tags come after the fixed tags; emptyIfNull covers a null held in the cache.
      for (Map.Entry<String, String> entry : Maps.emptyIfNull(getVizProps(groupName)).entrySet()) {
        tags.add(tuple(entry.getKey(), entry.getValue()));
      }

      Long timestamp = null;
      List<Tuple<String, String>> values = new ArrayList<Tuple<String, String>>();
      for (Metric m : groupedMetrics.getMetrics()) {
        String name = m.getName();
        Number value = m.getValue();
        values.add(tuple(name, value.toString()));
        // The timestamp comes from the first metric that yields a non-null one; an app with no
        // metrics has none and writes nothing.
        if (timestamp == null) {
          timestamp = m.getTimestamp();
        }
      }

      if (timestamp != null) {
        MetricRecord record = create("app_stats", tags, values, timestamp.longValue());
        output.write(record.toString());
      }
    }

    // True once the message is processed, whether or not any record was written.
    return true;
  }

  void unregisterApp(String appId) {
    synchronized (vizPropsLock) {
      vizProps.remove(appId);
    }
  }

  private Map<String, String> getVizProps(String appId) {
    // An undeployed app gets an empty map that is not cached, so it is looked up again once
    // deployed.
    if (!configuration.isAppDeployed(appId))
      return Collections.emptyMap();

    synchronized (vizPropsLock) {
      Map<String, String> result = vizProps.get(appId);
      if (result == null) {
        // A null from getVisualizerProperties is stored, but because the check above tests for
        // null it is fetched again on the next call.
        result = configuration.getVisualizerProperties(appId);
        vizProps.put(appId, result);
      }

      return result;
    }
  }

  Map<String, Map<String, String>> getCachedVizProps() {
    synchronized (vizPropsLock) {
      return vizProps;
    }
  }
}
