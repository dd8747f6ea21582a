/*
 * Converts each grouped application metrics message into one app_stats record per application and
 * passes each record's text to the inherited writer. Tags are the base set plus app id, deployment
 * type and the app's visualizer properties. Those properties are read from configuration once and
 * cached until unregisterApp drops them on undeployment. The cache is touched only through
 * synchronized methods, so handle may run on any thread.
 */
package com.garletia.analytics.collector.agent;

import com.garletia.agent.domain.monitoring.ApplicationMetrics;
import com.garletia.agent.domain.monitoring.GroupedApplicationsMetrics;
import com.garletia.agent.domain.monitoring.Metric;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.analytics.collector.log.MetricRecord;
import com.garletia.analytics.collector.util.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Handles grouped application metrics and writes them as "app_stats" records.
 */
@Named("mule.agent.analytics.appstats")
@Singleton
public class AppStatsHandler extends AbstractMessageHadler implements InternalMessageHandler<GroupedApplicationsMetrics> {

    Map<String,String> appHash = new HashMap<>();
    Map<String,String> workerHash = new HashMap<>();

    @Override
    public boolean handle(GroupedApplicationsMetrics message) {
        // Returns false for a disabled handler or a null message. Otherwise it returns true, even
        // when no record was written.
        if(!isEnabled() || message == null) return false;

        for(ApplicationMetrics am : message.getMetricsByApplicationName().values()) {
            // The overridden id is used both as the tag value and as the cache key, which matches
            // the id that unregisterApp receives.
            String appName = configuration.overrideAppId(am.getApplicationName());
            final List<Tuple<String, String>> tags = createBaseTags();
            tags.add(Tuple.tuple("app_id", appName));
            tags.add(Tuple.tuple("deployment_type", configuration.getDeploymentType()));

            Map<String, String> vizProps = getVizProps(appName);
            if(vizProps != null) {
                for(Map.Entry<String,String> entry :vizProps.entrySet()) {
                    tags.add(Tuple.tuple(entry.getKey(), entry.getValue()));
                }
            }

            Long timestamp = null;
            List<Tuple<String,String>> values = new ArrayList<>();

            for(Metric metric : am.getMetrics()) {
                String name = metric.getName();
                Number value = metric.getValue();
                values.add(Tuple.tuple(name, value.toString()));
                // The record takes the timestamp of the first metric, and later timestamps are
                // ignored. An application with no metrics leaves it null and writes nothing.
                if(timestamp == null) timestamp = metric.getTimestamp();
            }

            if(timestamp != null) {
                MetricRecord record = MetricRecord.create("app_stats", tags, values, timestamp);
                if (output != null && record != null) {
                    output.write(record.toString());
                }
            }

        }

        return true;
    }

    public synchronized void unregisterApp(String appName) {
        appHash.remove(appName);
        workerHash.remove(appName);
        vizProps.remove(appName);
    }

    /**
     * Per-application cache of visualizer properties keyed by overridden app id. It is guarded by
     * this handler's monitor through the synchronized methods.
     */
    Map<String, Map<String,String>> vizProps = new HashMap<>();
    private synchronized Map<String, String> getVizProps(String appName) {
        Map<String, String> result = vizProps.get(appName);

        // A null from configuration is stored as well, but get then returns null again, so the
        // lookup is repeated on every call for that app.
        if(result == null) {
            result = configuration.getVisualizerProperties(appName);
            vizProps.put(appName, result);
        }

        return result;
    }
}
