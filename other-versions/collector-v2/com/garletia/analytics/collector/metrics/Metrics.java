/*
 * Holds the names, tags and field keys for the collector's metrics, together with a FactMeta for
 * each metric type and the batching settings for the API metrics. MetricEventUtils.convert reads
 * these definitions. In default mode it keeps only the dimensions a FactMeta lists as retaining or
 * collapsible, and only the metrics whose base name it lists. It looks up BATCHER_SETTINGS_MAP by
 * the same metric name that each FactMeta is built with.
 */
package com.garletia.analytics.collector.metrics;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.garletia.analytics.collector.pipeline.FactMeta;

public class Metrics {

    /**
     * These names serve both as FactMeta names and as keys of BATCHER_SETTINGS_MAP, so a settings
     * entry applies only when its key equals the FactMeta's name exactly.
     */
    public static final String INBOUND_METRIC_NAME = "app_inbound_metric";
    public static final String OUTBOUND_METRIC_NAME = "app_outbound_metric";
    public static final String APPSTATS_METRIC_NAME = "app_stats";
    public static final String CUSTOM_METRIC_NAME = "custom_metric";
    public static final String API_RAW_METRIC_NAME = "api_raw_metric";
    public static final String API_SUMMARY_METRIC_NAME = "api_summary_metric";
    public static final String API_CLIENT_IP_METRIC_NAME = "api_client_ip_metric";
    public static final String API_PATH_METRIC_NAME = "api_path_metric";
    public static final String API_COUNTRY_METRIC_NAME = "api_country_metric";

    /**
     * Tag values are the dimension keys of a fact; a dimension whose key is not listed in a
     * FactMeta is dropped from non-nested events.
     */
    public static final String FLOW_ID_TAG = "flow_id";
    public static final String ENDPOINT_TYPE_TAG = "endpoint_type";
    public static final String RESPONSE_TYPE_TAG = "response_type";
    public static final String APP_ID_TAG = "app_id";
    public static final String ORG_ID_TAG = "org_id";
    public static final String ENV_ID_TAG = "env_id";
    public static final String CLUSTER_ID_TAG = "cluster_id";
    public static final String SERVER_ID_TAG = "server_id";
    public static final String WORKER_ID_TAG = "worker_id";
    public static final String PROTOCOL_TAG = "protocol";
    public static final String CLIENT_ID_TAG = "client_id";
    public static final String CLIENT_APP_TAG = "client_app";
    public static final String REMOTE_HOST_TAG = "remote_host";
    public static final String REMOTE_PORT_TAG = "remote_port";
    public static final String ENDPOINT_TAG = "endpoint";
    public static final String OPERATION_TAG = "operation";
    public static final String HOST_HEADER_TAG = "host_header";
    public static final String SOURCE_HASH_TAG = "source_hash";
    public static final String DEPLOYMENT_TYPE_TAG = "deployment_type";
    public static final String DEPLOYMENT_HASH_TAG = "deployment_hash";
    public static final String PUBLIC_IP_TAG = "public_ip";
    /**
     * Unless it is configured as commons, a dimension with this key never becomes an event field:
     * convert takes it as the custom metric name.
     */
    public static final String METRIC_NAME_TAG = "metric_name";
    public static final String HTTP_PATH_TAG = "path";
    public static final String HTTP_METHOD_TAG = "method";
    public static final String USER_AGENT_TAG = "user_agent";
    public static final String STATUS_CODE_TAG = "status_code";
    public static final String API_ID_TAG = "api_id";
    public static final String API_VERSION_ID_TAG = "api_version_id";
    public static final String API_NAME_TAG = "api_name";
    public static final String API_VERSION_TAG = "api_version";
    public static final String API_INSTANCE_LABEL_TAG = "api_instance_label";
    public static final String POLICY_ID_TAG = "policy_id";
    public static final String POLICY_NAME_TAG = "policy_name";
    public static final String POLICY_OUTCOME_TAG = "policy_outcome";
    public static final String POLICY_VIOLATION_TAG = "policy_violation";
    public static final String REQUEST_DISPOSITION_TAG = "request_disposition";
    public static final String COUNTRY_TAG = "country";

    /**
     * Keys of fact metrics. RESPONSE_TIME_COUNT_FIELD passes the metric filter wherever
     * RESPONSE_TIME_FIELD is declared, because its base name before the dot is "response_time".
     */
    public static final String EVENT_TIME_FIELD = "_time";
    public static final String RESPONSE_TIME_FIELD = "response_time";
    public static final String AVG_RESPONSE_TIME_FIELD = "avg_response_time";
    public static final String RESPONSE_TIME_COUNT_FIELD = "response_time.count";
    public static final String AVG_REQUEST_COUNT_FIELD = "avg_request_count";
    public static final String REQUEST_SIZE_FIELD = "request_size";
    public static final String RESPONSE_SIZE_FIELD = "response_size";

    /**
     * Inbound invocations keep twelve retaining and four collapsible dimensions. In default mode
     * convert writes both kinds as event fields, and response_time, with its dotted variants, is
     * the only long metric kept.
     */
    public static final FactMeta INBOUND_INVOCATION =
        new FactMeta.Builder(INBOUND_METRIC_NAME)
            .addRetainingDimension(FLOW_ID_TAG)
            .addRetainingDimension(ENDPOINT_TYPE_TAG)
            .addRetainingDimension(RESPONSE_TYPE_TAG)
            .addRetainingDimension(APP_ID_TAG)
            .addRetainingDimension(ORG_ID_TAG)
            .addRetainingDimension(ENV_ID_TAG)
            .addRetainingDimension(CLUSTER_ID_TAG)
            .addRetainingDimension(SERVER_ID_TAG)
            .addRetainingDimension(WORKER_ID_TAG)
            .addRetainingDimension(PROTOCOL_TAG)
            .addRetainingDimension(HOST_HEADER_TAG)
            .addRetainingDimension(SOURCE_HASH_TAG)
            .addCollapsibleDimension(CLIENT_ID_TAG)
            .addCollapsibleDimension(REMOTE_HOST_TAG)
            .addCollapsibleDimension(ENDPOINT_TAG)
            .addCollapsibleDimension(OPERATION_TAG)
            .addLongMetric(RESPONSE_TIME_FIELD)
            .build();

    /**
     * Outbound differs from inbound: it retains remote_port, has no host_header or source_hash,
     * and does not keep client_id.
     */
    public static final FactMeta OUTBOUND_INVOCATION =
        new FactMeta.Builder(OUTBOUND_METRIC_NAME)
            .addRetainingDimension(FLOW_ID_TAG)
            .addRetainingDimension(ENDPOINT_TYPE_TAG)
            .addRetainingDimension(RESPONSE_TYPE_TAG)
            .addRetainingDimension(APP_ID_TAG)
            .addRetainingDimension(ORG_ID_TAG)
            .addRetainingDimension(ENV_ID_TAG)
            .addRetainingDimension(CLUSTER_ID_TAG)
            .addRetainingDimension(SERVER_ID_TAG)
            .addRetainingDimension(WORKER_ID_TAG)
            .addRetainingDimension(PROTOCOL_TAG)
            .addRetainingDimension(REMOTE_PORT_TAG)
            .addCollapsibleDimension(REMOTE_HOST_TAG)
            .addCollapsibleDimension(ENDPOINT_TAG)
            .addCollapsibleDimension(OPERATION_TAG)
            .addLongMetric(RESPONSE_TIME_FIELD)
            .build();

    /**
     * Raw API events extend the shared API definition with six more retaining dimensions and the
     * _time long metric. Here remote_host is retaining, whereas the client IP metric treats it as
     * collapsible.
     */
    public static final FactMeta API_RAW_METRIC = apiMetricsBaseBuilder(API_RAW_METRIC_NAME)
            .addRetainingDimension(HTTP_PATH_TAG)
            .addRetainingDimension(USER_AGENT_TAG)
            .addRetainingDimension(CLIENT_APP_TAG)
            .addRetainingDimension(REMOTE_HOST_TAG)
            .addRetainingDimension(API_INSTANCE_LABEL_TAG)
            .addRetainingDimension(COUNTRY_TAG)
            .addLongMetric(EVENT_TIME_FIELD)
            .build();

    /**
     * The summary metric adds nothing to the shared API definition.
     */
    public static final FactMeta API_SUMMARY_METRIC = apiMetricsBaseBuilder(API_SUMMARY_METRIC_NAME)
            .build();

    /**
     * Each of these three API metrics adds exactly one collapsible dimension to the shared
     * definition: remote host, path or country.
     */
    public static final FactMeta API_CLIENT_IP_METRIC = apiMetricsBaseBuilder(API_CLIENT_IP_METRIC_NAME)
            .addCollapsibleDimension(REMOTE_HOST_TAG)
            .build();

    public static final FactMeta API_PATH_METRIC = apiMetricsBaseBuilder(API_PATH_METRIC_NAME)
            .addCollapsibleDimension(HTTP_PATH_TAG)
            .build();

    public static final FactMeta API_COUNTRY_METRIC = apiMetricsBaseBuilder(API_COUNTRY_METRIC_NAME)
            .addCollapsibleDimension(COUNTRY_TAG)
            .build();

    /**
     * All five API metrics are non-nested with api_id as their only configured commons dimension.
     * Although api_id is also a retaining dimension, convert checks commons first, so api_id lands
     * in commons and never in event fields. Because JsonFactLogger keys its batch generators by
     * commons, each api_id value gets its own batch stream. The inbound and outbound metrics have
     * no entry here, so they take the default: non-nested with empty commons.
     */
    public static final ImmutableMap<String, BatcherSettings> BATCHER_SETTINGS_MAP = ImmutableMap.<String, BatcherSettings>builder()
            .put(API_RAW_METRIC_NAME, new BatcherSettings(false, Sets.newHashSet(API_ID_TAG)))
            .put(API_SUMMARY_METRIC_NAME, new BatcherSettings(false, Sets.newHashSet(API_ID_TAG)))
            .put(API_CLIENT_IP_METRIC_NAME, new BatcherSettings(false, Sets.newHashSet(API_ID_TAG)))
            .put(API_PATH_METRIC_NAME, new BatcherSettings(false, Sets.newHashSet(API_ID_TAG)))
            .put(API_COUNTRY_METRIC_NAME, new BatcherSettings(false, Sets.newHashSet(API_ID_TAG)))
            .build();

    private Metrics() {
    }

    /**
     * Returns an unbuilt builder so that each API metric can add its own dimensions before calling
     * build(). The base already holds eighteen retaining dimensions and the response_time,
     * response_size and request_size long metrics.
     */
    private static FactMeta.Builder apiMetricsBaseBuilder(String apiMetricName) {
        return new FactMeta.Builder(apiMetricName)
                .addRetainingDimension(DEPLOYMENT_TYPE_TAG)
                .addRetainingDimension(ORG_ID_TAG)
                .addRetainingDimension(ENV_ID_TAG)
                .addRetainingDimension(WORKER_ID_TAG)
                .addRetainingDimension(CLUSTER_ID_TAG)
                .addRetainingDimension(SERVER_ID_TAG)
                .addRetainingDimension(PUBLIC_IP_TAG)
                .addRetainingDimension(API_ID_TAG)
                .addRetainingDimension(API_VERSION_ID_TAG)
                .addRetainingDimension(API_NAME_TAG)
                .addRetainingDimension(API_VERSION_TAG)
                .addRetainingDimension(POLICY_ID_TAG)
                .addRetainingDimension(POLICY_NAME_TAG)
                .addRetainingDimension(POLICY_VIOLATION_TAG)
                .addRetainingDimension(REQUEST_DISPOSITION_TAG)
                .addRetainingDimension(HTTP_METHOD_TAG)
                .addRetainingDimension(STATUS_CODE_TAG)
                .addRetainingDimension(CLIENT_ID_TAG)
                .addLongMetric(RESPONSE_TIME_FIELD)
                .addLongMetric(RESPONSE_SIZE_FIELD)
                .addLongMetric(REQUEST_SIZE_FIELD);
    }
}
