/*
 * Builds one "app_stats" record per application from each grouped metrics message and passes it to
 * a JSON fact logger that is created on first use. Each record is tagged, in order, with the base
 * tags, the app id, optional deployment details, cached visualizer properties, joined API ids, and
 * the runtime and collector versions. Visualizer properties are read from configuration once per
 * deployed app and cached under vizPropsLock. The API ids and the runtime version come in through
 * addApiIds and setMuleVersion, and handle emits nothing until setMuleVersion has supplied a
 * non-null version. unregisterApp clears both caches for an app.
 */
package com.garletia.analytics.collector.agent;

import static com.garletia.analytics.collector.util.Tuple.tuple;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.garletia.agent.domain.monitoring.ApplicationMetrics;
import com.garletia.agent.domain.monitoring.GroupedApplicationsMetrics;
import com.garletia.agent.domain.monitoring.Metric;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.config.DeploymentType;
import com.garletia.analytics.collector.log.MetricRecord;
import com.garletia.analytics.collector.metrics.EnvironmentProvider;
import com.garletia.analytics.collector.metrics.JsonFactLogger;
import com.garletia.analytics.collector.metrics.Metrics;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.Fact;
import com.garletia.analytics.collector.util.Maps;
import com.garletia.analytics.collector.util.Tuple;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Named("mule.agent.analytics.appstats")
@Singleton
public class AppStatsHandler extends AbstractMessageHandler
        implements InternalMessageHandler<GroupedApplicationsMetrics> {

    private static final Logger LOGGER = LogManager.getLogger(AppStatsHandler.class);

    @Inject
    private Base64InfluxSafeEncoder base64Encoder;

    /**
     * Cache keyed by overridden app id: the raw visualizer properties plus a prefixed Base64 copy
     * of each value. getVizProps fills it, unregisterApp empties it, and both hold vizPropsLock
     * while touching it.
     */
    @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
    @GuardedBy("vizPropsLock")
    final Map<String, Map<String, String>> vizProps = new HashMap<>();
    private final Object vizPropsLock = new Object();
    /**
     * Maps an overridden app id to its API ids joined with underscores. Being concurrent, it needs
     * no lock, but it rejects null keys, which is why every writer and remover checks for null
     * first.
     */
    Map<String, String> apiIdsMap = new ConcurrentHashMap<>();
    /**
     * While this is null, handle drops every message and returns false.
     */
    @Nullable
    private String muleVersion = null;

    /**
     * The memoized supplier builds the logger on the first get() and returns that same instance
     * afterwards. By then injection has finished, so configuration and the writers are set. RTF
     * deployments write to output and all others to v2LogWriter.
     */
    private final Supplier<JsonFactLogger> jsonFactLoggerSupplier = Suppliers.memoize(new Supplier<JsonFactLogger>() {
        @Override
        public JsonFactLogger get() {
            return new JsonFactLogger(Metrics.APP_STATS_METRIC,
                new EnvironmentProvider(configuration, configuration.overrideAppId(null)),
                configuration.getScheduledExecutorService().get(),
                configuration.getAggregationTimeInterval(),
                configuration.getDeploymentType() == DeploymentType.RTF ? output : v2LogWriter,
                Metrics.BATCHER_SETTINGS_MAP);
        }
    }); // only instantiated if necessary

    @Override
    public boolean handle(GroupedApplicationsMetrics message) {
        // Returns false only on these early exits. Once past them it returns true, even if every
        // app is skipped or produces no record.
        if (!isEnabled() || message == null || muleVersion == null) {
            return false;
        }
        for (ApplicationMetrics am : message.getMetricsByApplicationName().values()) {
            // The reported name can be remapped to another id or to null, and null means the app
            // is not reported.
            String appName = configuration.overrideAppId(am.getApplicationName());
            if (appName == null) {
                continue;
            }
            List<Tuple<String, String>> tags = createBaseTags();
            tags.add(tuple("app_id", appName));

            DeploymentType deploymentType = configuration.getDeploymentType();
            if (deploymentType != null) {
                tags.add(tuple("deployment_type", deploymentType.name()));
            }

            String publicIP = configuration.getPublicIP();
            if (publicIP != null) {
                tags.add(tuple("public_ip", publicIP));
            }

            String deploymentHash = configuration.getDeploymentHash();
            if (deploymentHash != null) {
                tags.add(tuple("deployment_hash", deploymentHash));
            }

            // getVizProps returns an empty map for apps not marked deployed, so such apps get no
            // visualizer tags.
            for (Entry<String, String> entry : Maps.emptyIfNull(getVizProps(appName)).entrySet()) {
                tags.add(tuple(entry.getKey(), entry.getValue()));
            }
            String apiIds = apiIdsMap.get(appName);
            if (apiIds != null) {
                tags.add(tuple("api_ids", apiIds));
            }
            tags.add(tuple("mule_ver", muleVersion));
            tags.add(tuple("ua_ver", configuration.getCollectorVersion()));

            // The whole record takes the timestamp of the first metric. If an app has no metrics,
            // timestamp stays null and no record is written for it.
            Long timestamp = null;
            List<Tuple<String, String>> values = new ArrayList<>();
            for (Metric metric : am.getMetrics()) {
                final String name = metric.getName();
                final Number value = metric.getValue();
                values.add(tuple(name, value.toString()));
                if (timestamp == null) {
                    timestamp = metric.getTimestamp();
                }
            }
            if (timestamp != null) {
                MetricRecord record = MetricRecord.create("app_stats", tags, values, timestamp);
                jsonFactLoggerSupplier.get().consume(new Event<>(
                    Fact.convert(record, record.getName())));
            }
        }
        return true;
    }

    /**
     * Takes the name before overriding and applies overrideAppId itself, so callers may pass the
     * raw artifact name.
     */
    void unregisterApp(String appName) {
        appName = configuration.overrideAppId(appName);
        synchronized (vizPropsLock) {
            vizProps.remove(appName);
        }
        // The concurrent map holds no null key, as an id overridden to null is never stored.
        if (appName != null) {
            apiIdsMap.remove(appName);
        }
    }

    /**
     * Delegate method for introspecting the cached visualizer properties for {@code appName}.
     *
     * @param appName The app name
     * @return Visualizer properties
     */
    private Map<String, String> getVizProps(String appName) {
        // An app not yet marked deployed gets an empty map that is not cached, so its properties
        // are loaded on a later call after deployment.
        if (!configuration.isAppDeployed(appName)) {
            return Collections.emptyMap();
        }
        // The lookup and the load happen under one lock, so concurrent callers load an app's
        // properties only once. The cached map itself is returned, not a copy.
        synchronized (vizPropsLock) {
            Map<String, String> result = vizProps.get(appName);
            if (result != null) {
                return result;
            }
            Map<String, String> rawProperties = configuration.getVisualizerProperties(appName);
            Map<String, String> base64EncodedProperties = encodeNonBase64ConfVizProperties(rawProperties);
            result = new HashMap<>();
            // Raw entries are added first and the prefixed encodings second. For example, a
            // property "p" with value "v" yields both "p" and BASE64_PROPERTY_PREFIX + "p" holding
            // the encoding of "v".
            result.putAll(rawProperties);
            result.putAll(base64EncodedProperties);
            vizProps.put(appName, result);
            return result;
        }
    }

    /**
     * Returns the live cached map; the lock covers only reading the reference.
     */
    Map<String, Map<String, String>> getCachedVizProps() {
        synchronized (vizPropsLock) {
            return vizProps;
        }
    }

    /**
     * Produces the Base64 encoding of each visualizer configurable property value.
     *
     * @param vizProperties Map of visualizer configurable properties names and values
     * @return Map of visualizer configurable properties names (prefixed with 'base64.') and Base64 encoded values
     */
    Map<String, String> encodeNonBase64ConfVizProperties(Map<String, String> vizProperties) {
        Map<String, String> encodedNonBase64ConfProperties = new HashMap<>();
        for (Entry<String, String> propNameAndValue : vizProperties.entrySet()) {
            // A failure while encoding one property is logged and skipped, and the remaining
            // properties are still encoded. AssertionError is caught as well as ordinary
            // exceptions.
            try {
                String encodedValue = base64Encoder.encode(propNameAndValue.getValue(), StandardCharsets.UTF_8);
                Maps.putNonNull(encodedNonBase64ConfProperties, Configuration.BASE64_PROPERTY_PREFIX +
                    propNameAndValue.getKey(), encodedValue);
            } catch (Exception | AssertionError e) {
                LOGGER.warn("Unable to make Base64 encoding for property '{}'. A normalized value will be used instead.",
                    propNameAndValue.getKey());
            }
        }
        return encodedNonBase64ConfProperties;
    }

    /**
     * Record the API IDs associated with an application
     *
     * @param appName The application name
     * @param apiIds The API IDs of the application
     */
    public void addApiIds(@Nullable String appName, Collection<String> apiIds) {
        // A null name or an empty collection is ignored, and any ids stored earlier are kept. Ids
        // ["a", "b", "c"] are stored as "a_b_c".
        if (appName == null || apiIds.size() <= 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String id : apiIds) {
            if (sb.length() > 0) {
                sb.append("_");
            }
            sb.append(id);
        }
        // An application whose id is overridden to null is skipped, as in handle.
        String appId = configuration.overrideAppId(appName);
        if (appId != null) {
            apiIdsMap.put(appId, sb.toString());
        }
    }

    /**
     * Record the version of the Mule runtime in use
     *
     * @param version Mule runtime version
     */
    public void setMuleVersion(@Nullable String version) {
        // Passing null turns handle back into a no-op.
        muleVersion = version;
    }

    void writeJsonBatcher() {
        // If no record has been handled yet, this call is what creates the logger.
        jsonFactLoggerSupplier.get().writeBatcher();
    }
}
