/*
 * Central registry of the string keys used as metric names, tags and fields, plus the FactMeta
 * descriptors and per-metric batcher settings built from them. Every descriptor is assembled once,
 * during class initialization, from a FactMeta.Builder chain. The five API variants start from one
 * private base builder and the system metric from another, and each call to a base builder returns
 * a fresh builder. BATCHER_SETTINGS_MAP is keyed by the same name strings given to those builders,
 * so a name constant is what links a descriptor to its settings. shouldExclude offers an
 * exact-match lookup against a fixed set of type names, and customMetricsBaseBuilder hands out an
 * unbuilt builder for callers to finish.
 */
package com.garletia.analytics.collector.metrics;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.garletia.analytics.collector.pipeline.FactMeta;

import java.util.HashSet;

/**
 * Holds only constants and static helpers; the private constructor keeps it from being
 * instantiated.
 */
public class Metrics {

    /**
     * Metric name constants. All eleven are keys in BATCHER_SETTINGS_MAP, and all but
     * CUSTOM_METRIC_NAME also name a FactMeta built in this class, so changing a value changes
     * both a descriptor's name and its settings lookup.
     */
    public static final String INBOUND_METRIC_NAME = "app_inbound_metric";
    public static final String OUTBOUND_METRIC_NAME = "app_outbound_metric";
    public static final String APPSTATS_METRIC_NAME = "app_stats";
    public static final String CUSTOM_METRIC_NAME = "custom_metric";
    public static final String API_RAW_METRIC_NAME = "api_raw_metric";
    public static final String API_SUMMARY_METRIC_NAME = "api_summary_metric";
    public static final String API_CLIENT_IP_METRIC_NAME = "api_client_ip_metric";
    public static final String API_PATH_METRIC_NAME = "api_path_metric";
    public static final String API_GEOHASH_METRIC_NAME = "api_geohash_metric";
    public static final String SYSTEM_METRIC_NAME = "system_metric";
    public static final String PAYLOADSTATS_METRIC_NAME = "payload_stats";
    /**
     * The first three are dimensions of both invocation descriptors; FLOW_ID_TAG is also in the
     * API base builder.
     */
    public static final String FLOW_ID_TAG = "flow_id";
    public static final String ENDPOINT_TYPE_TAG = "endpoint_type";
    public static final String RESPONSE_TYPE_TAG = "response_type";

    /**
     * Of these tag keys, APP_ID_TAG, API_ID_TAG, API_VERSION_ID_TAG, APP_SESSION_TAG and
     * METRIC_NAME_TAG also appear inside the BatcherSettings sets, not just as descriptor
     * dimensions.
     */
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
     * Lacks the _TAG suffix but is used as a tag: customMetricsBaseBuilder adds it as a retaining
     * dimension.
     */
    public static final String IS_PRODUCTION = "is_prod";
    public static final String METRIC_NAME_TAG = "metric_name";
    /**
     * Named as a field, yet customMetricsBaseBuilder registers it through addRetainingDimension,
     * not as a metric.
     */
    public static final String FACTS_FIELD = "facts";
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
    public static final String GEOHASH_TAG = "geohash";
    /**
     * EVENT_TIME_FIELD is added as a long metric to the raw API, system and app stats descriptors,
     * on top of their base metrics.
     */
    public static final String EVENT_TIME_FIELD = "_time";
    public static final String RESPONSE_TIME_FIELD = "response_time";
    /**
     * Not interchangeable with RESPONSE_TIME_FIELD: APP_STATS_METRIC registers this camel-case
     * key, while the invocation and API descriptors register response_time.
     */
    public static final String RESPONSE_TIME = "responseTime";
    public static final String MESSAGE_COUNT_FIELD = "messageCount";
    public static final String ERROR_COUNT_FIELD = "errorCount";
    public static final String AVG_RESPONSE_TIME_FIELD = "avg_response_time";
    public static final String RESPONSE_TIME_COUNT_FIELD = "response_time.count";
    public static final String AVG_REQUEST_COUNT_FIELD = "avg_request_count";
    public static final String REQUEST_SIZE_FIELD = "request_size";
    public static final String RESPONSE_SIZE_FIELD = "response_size";
    /**
     * API_LIST_TAG, MULE_VERSION_TAG and COLLECTOR_VERSION_TAG are registered only by
     * APP_STATS_METRIC.
     */
    public static final String API_LIST_TAG = "api_ids";
    public static final String MULE_VERSION_TAG = "mule_ver";
    public static final String COLLECTOR_VERSION_TAG = "ua_ver";
    /**
     * APP_SESSION_TAG and the two component keys are dimensions of PAYLOAD_STATS_METRIC;
     * APP_SESSION_TAG also sits next to APP_ID_TAG in that metric's batcher settings.
     */
    public static final String APP_SESSION_TAG = "app_session";
    public static final String PAYLOAD_COMPONENT_TYPE_TAG = "component";
    public static final String PAYLOAD_COMPONENT_LOCATION_TAG = "location";
    /**
     * The five payload keys are all registered as long metrics by PAYLOAD_STATS_METRIC.
     */
    public static final String PAYLOAD_INVOCATION_COUNT_FIELD = "invocation_count";
    public static final String PAYLOAD_INPUT_COUNT_FIELD = "input_count";
    public static final String PAYLOAD_OUTPUT_COUNT_FIELD = "output_count";
    public static final String PAYLOAD_INPUT_SIZE_FIELD = "input_size";
    public static final String PAYLOAD_OUTPUT_SIZE_FIELD = "output_size";


    /**
     * Keys read only by systemMetricsBaseBuilder; the add method each key passes through there
     * decides whether it is a long or a double metric.
     */
    public static final String AVAILABLE_PROCESSORS = "available_processors";
    public static final String CPU = "cpu";
    public static final String LOAD_AVERAGE = "load_average";
    public static final String TOTAL_PHYSICAL_MEMORY_SIZE = "total_physical_memory_size";
    public static final String CLASSES_LOADED = "classes_loaded";
    public static final String CLASSES_LOADED_TOTAL = "classes_loaded_total";
    public static final String CLASSES_UNLOADED = "classes_unloaded";
    public static final String COMMITTED_MEMORY = "committed_memory";
    /**
     * The four G1 generation keys are registered as double metrics, while the mark-sweep and
     * ParNew count and time keys below are long metrics, so the two groups are declared with
     * different numeric types.
     */
    public static final String GCG1_OLD_GENERATION_COLLECTION_COUNT = "gc_g1_old_generation_collection_count";
    public static final String GCG1_OLD_GENERATION_COLLECTION_TIME = "gc_g1_old_generation_collection_time";
    public static final String GCG1_YOUNG_GENERATION_COLLECTION_COUNT = "gc_g1_young_generation_collection_count";
    public static final String GCG1_YOUNG_GENERATION_COLLECTION_TIME = "gc_g1_young_generation_collection_time";
    public static final String GCG1_MARKSWEEP_COLLECTION_COUNT = "gc_marksweep_collection_count";
    public static final String GCG1_MARKSWEEP_COLLECTION_TIME = "gc_marksweep_collection_time";
    public static final String GC_PARNEW_COLLECTION_COUNT = "gc_parnew_collection_count";
    public static final String GC_PARNEW_COLLECTION_TIME = "gc_parnew_collection_time";
    public static final String HEAP_COMMITTED = "heap_committed";
    public static final String HEAP_TOTAL = "heap_total";
    public static final String HEAP_USED = "heap_used";
    public static final String INIT_MEMORY = "init_memory";
    public static final String JAVA_UPTIME = "jvm_uptime";
    public static final String MAX_MEMORY = "max_memory";
    public static final String THREAD_COUNT = "thread_count";
    public static final String USED_MEMORY = "used_memory";
    public static final String COMMITTED_VIRTUAL_MEMORY_SIZE = "commited_virtual_memory_size";
    public static final String FREE_PHYSICAL_MEMORY_SIZE = "free_physical_memory_size";
    public static final String FREE_SWAP_SPACE_SIZE = "free_swap_space_size";
    public static final String PROCESS_CPU_LOAD = "process_cpu_load";
    public static final String PROCESS_CPU_TIME = "process_cpu_time";
    public static final String SYSTEM_CPU_LOAD = "system_cpu_load";
    public static final String SYSTEM_LOAD_AVERAGE = "system_load_average";
    public static final String TOTAL_SWAP_SPACE_SIZE = "total_swap_space_size";

    /**
     * Six retaining dimensions, four collapsible ones and three long metrics. Unlike
     * OUTBOUND_INVOCATION it carries host header, source hash and client id, and it has no remote
     * port.
     */
    public static final FactMeta INBOUND_INVOCATION =
            new FactMeta.Builder(INBOUND_METRIC_NAME)
                    .addRetainingDimension(FLOW_ID_TAG)
                    .addRetainingDimension(ENDPOINT_TYPE_TAG)
                    .addRetainingDimension(RESPONSE_TYPE_TAG)
                    .addRetainingDimension(PROTOCOL_TAG)
                    .addRetainingDimension(HOST_HEADER_TAG)
                    .addRetainingDimension(SOURCE_HASH_TAG)

                    .addCollapsibleDimension(CLIENT_ID_TAG)
                    .addCollapsibleDimension(REMOTE_HOST_TAG)
                    .addCollapsibleDimension(ENDPOINT_TAG)
                    .addCollapsibleDimension(OPERATION_TAG)

                    .addLongMetric(RESPONSE_TIME_FIELD)
                    .addLongMetric(AVG_RESPONSE_TIME_FIELD)
                    .addLongMetric(AVG_REQUEST_COUNT_FIELD)

                    .build();

    /**
     * Five retaining dimensions, one of them the remote port, three collapsible ones and the same
     * three long metrics as the inbound descriptor, with no client id.
     */
    public static final FactMeta OUTBOUND_INVOCATION =
            new FactMeta.Builder(OUTBOUND_METRIC_NAME)
                    .addRetainingDimension(FLOW_ID_TAG)
                    .addRetainingDimension(ENDPOINT_TYPE_TAG)
                    .addRetainingDimension(RESPONSE_TYPE_TAG)
                    .addRetainingDimension(PROTOCOL_TAG)
                    .addRetainingDimension(REMOTE_PORT_TAG)

                    .addCollapsibleDimension(REMOTE_HOST_TAG)
                    .addCollapsibleDimension(ENDPOINT_TAG)
                    .addCollapsibleDimension(OPERATION_TAG)

                    .addLongMetric(RESPONSE_TIME_FIELD)
                    .addLongMetric(AVG_RESPONSE_TIME_FIELD)
                    .addLongMetric(AVG_REQUEST_COUNT_FIELD)

                    .build();

    /**
     * The 20 base dimensions plus six more, all retaining: 26 in total. Remote host, path and
     * geohash are retaining here, whereas the aggregated variants below add them as collapsible.
     * EVENT_TIME_FIELD makes this the only API variant with four long metrics.
     */
    public static final FactMeta API_RAW_METRIC =
            apiMetricsBaseBuilder(API_RAW_METRIC_NAME)
                    .addRetainingDimension(HTTP_PATH_TAG)
                    .addRetainingDimension(USER_AGENT_TAG)
                    .addRetainingDimension(CLIENT_APP_TAG)
                    .addRetainingDimension(REMOTE_HOST_TAG)
                    .addRetainingDimension(API_INSTANCE_LABEL_TAG)
                    .addRetainingDimension(GEOHASH_TAG)

                    .addLongMetric(EVENT_TIME_FIELD)
                    .build();

    /**
     * Just the shared base: 20 retaining dimensions and three long metrics, with no path, remote
     * host or geohash dimension.
     */
    public static final FactMeta API_SUMMARY_METRIC = apiMetricsBaseBuilder(API_SUMMARY_METRIC_NAME)
            .build();

    /**
     * This and the next two variants are each the base plus exactly one collapsible dimension:
     * remote host here, then HTTP path, then geohash.
     */
    public static final FactMeta API_CLIENT_IP_METRIC = apiMetricsBaseBuilder(API_CLIENT_IP_METRIC_NAME)
            .addCollapsibleDimension(REMOTE_HOST_TAG)
            .build();

    public static final FactMeta API_PATH_METRIC = apiMetricsBaseBuilder(API_PATH_METRIC_NAME)
            .addCollapsibleDimension(HTTP_PATH_TAG)
            .build();

    public static final FactMeta API_GEOHASH_METRIC = apiMetricsBaseBuilder(API_GEOHASH_METRIC_NAME)
            .addCollapsibleDimension(GEOHASH_TAG)
            .build();

    /**
     * Adding EVENT_TIME_FIELD to the system base gives 24 long metrics and 9 double metrics under
     * the single metric_name dimension.
     */
    public static final FactMeta SYSTEM_METRIC = systemMetricsBaseBuilder()
            .addLongMetric(EVENT_TIME_FIELD)
            .build();

    /**
     * Four retaining dimensions, five long metrics and no collapsible dimension.
     */
    public static final FactMeta PAYLOAD_STATS_METRIC = new FactMeta.Builder(PAYLOADSTATS_METRIC_NAME)
            .addRetainingDimension(APP_ID_TAG)
            .addRetainingDimension(APP_SESSION_TAG)
            .addRetainingDimension(PAYLOAD_COMPONENT_TYPE_TAG)
            .addRetainingDimension(PAYLOAD_COMPONENT_LOCATION_TAG)

            .addLongMetric(PAYLOAD_INVOCATION_COUNT_FIELD)

            .addLongMetric(PAYLOAD_INPUT_COUNT_FIELD)
            .addLongMetric(PAYLOAD_OUTPUT_COUNT_FIELD)

            .addLongMetric(PAYLOAD_INPUT_SIZE_FIELD)
            .addLongMetric(PAYLOAD_OUTPUT_SIZE_FIELD)

            .build();

    /**
     * Five retaining dimensions and four long metrics; its response time key is RESPONSE_TIME
     * (responseTime), not RESPONSE_TIME_FIELD.
     */
    public static final FactMeta APP_STATS_METRIC = new FactMeta.Builder(APPSTATS_METRIC_NAME)
            .addRetainingDimension(PUBLIC_IP_TAG)
            .addRetainingDimension(MULE_VERSION_TAG)
            .addRetainingDimension(COLLECTOR_VERSION_TAG)
            .addRetainingDimension(DEPLOYMENT_HASH_TAG)
            .addRetainingDimension(API_LIST_TAG)

            .addLongMetric(MESSAGE_COUNT_FIELD)
            .addLongMetric(ERROR_COUNT_FIELD)
            .addLongMetric(RESPONSE_TIME)
            .addLongMetric(EVENT_TIME_FIELD)

            .build();

    /**
     * Guava's ImmutableMap builder throws IllegalArgumentException on a duplicate key in build(),
     * so a second entry for an existing name makes class initialization fail. The map cannot
     * change, but each Set value is a HashSet created here. CUSTOM_METRIC_NAME is the only entry
     * whose boolean is true. The five API entries are identical: APP_ID_TAG, API_ID_TAG and
     * API_VERSION_ID_TAG in the first set and API_VERSION_ID_TAG alone in the second.
     */
    public static final ImmutableMap<String, BatcherSettings> BATCHER_SETTINGS_MAP =
            ImmutableMap.<String, BatcherSettings>builder()
                    .put(API_RAW_METRIC_NAME, new BatcherSettings(false,
                            Sets.newHashSet(APP_ID_TAG, API_ID_TAG, API_VERSION_ID_TAG),
                            Sets.newHashSet(API_VERSION_ID_TAG)))
                    .put(API_SUMMARY_METRIC_NAME, new BatcherSettings(false,
                            Sets.newHashSet(APP_ID_TAG, API_ID_TAG, API_VERSION_ID_TAG),
                            Sets.newHashSet(API_VERSION_ID_TAG)))
                    .put(API_CLIENT_IP_METRIC_NAME, new BatcherSettings(false,
                            Sets.newHashSet(APP_ID_TAG, API_ID_TAG, API_VERSION_ID_TAG),
                            Sets.newHashSet(API_VERSION_ID_TAG)))
                    .put(API_PATH_METRIC_NAME, new BatcherSettings(false,
                            Sets.newHashSet(APP_ID_TAG, API_ID_TAG, API_VERSION_ID_TAG),
                            Sets.newHashSet(API_VERSION_ID_TAG)))
                    .put(API_GEOHASH_METRIC_NAME, new BatcherSettings(false,
                            Sets.newHashSet(APP_ID_TAG, API_ID_TAG, API_VERSION_ID_TAG),
                            Sets.newHashSet(API_VERSION_ID_TAG)))
                    .put(SYSTEM_METRIC_NAME, new BatcherSettings(false, new HashSet<>(), new HashSet<>()))
                    .put(CUSTOM_METRIC_NAME, new BatcherSettings(true, Sets.newHashSet(METRIC_NAME_TAG, APP_ID_TAG), new HashSet<>()))
                    .put(PAYLOADSTATS_METRIC_NAME, new BatcherSettings(false,
                            Sets.newHashSet(APP_ID_TAG, APP_SESSION_TAG), new HashSet<>()))
                    .put(INBOUND_METRIC_NAME, new BatcherSettings(false,
                            Sets.newHashSet(APP_ID_TAG), new HashSet<>()))
                    .put(OUTBOUND_METRIC_NAME, new BatcherSettings(false,
                            Sets.newHashSet(APP_ID_TAG), new HashSet<>()))
                    .put(APPSTATS_METRIC_NAME, new BatcherSettings(false,
                            Sets.newHashSet(APP_ID_TAG), new HashSet<>()))
                    .build();

    /**
     * Compared by exact string equality in shouldExclude, so casing matters: "Json" is listed,
     * "json" is not.
     */
    private static final ImmutableSet<String> OUTBOUND_EXCLUDES = ImmutableSet.of("Apikit",
            "Apikit-soap",
            "Extension",
            "Scripting",
            "Signature",
            "Json",
            "Xml",
            "Proxy",
            "Vm",
            "Raml-validator",
            "Validation",
            "Java",
            "Generated",
            "Json-logger",
            "Min-log",
            "Jsonloggermodule",
            "Security",
            "Cors",
            "Processors",
            "Xml-module",
            "Compression",
            "Custom-metrics");

    /**
     * Private, so the class is never instantiated; super() only runs Object's constructor.
     */
    private Metrics() {
        super();
    }

    /**
     * True only when the argument equals an OUTBOUND_EXCLUDES entry exactly. There is no trimming
     * or case folding, so "Vm" is excluded but "VM" and " Vm" are not.
     */
    public static boolean shouldExclude(String type) {
        return OUTBOUND_EXCLUDES.contains(type);
    }

    /**
     * Base for all five API descriptors: 20 retaining dimensions plus response time, response size
     * and request size as long metrics. Each call creates a new Builder, so what one descriptor
     * adds does not reach another. The static initializers above can call it before its
     * declaration because it reads only compile-time String constants.
     */
    private static FactMeta.Builder apiMetricsBaseBuilder(String metricName) {
        return new FactMeta.Builder(metricName)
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
                .addRetainingDimension(APP_ID_TAG)
                .addRetainingDimension(FLOW_ID_TAG)

                .addLongMetric(RESPONSE_TIME_FIELD)
                .addLongMetric(RESPONSE_SIZE_FIELD)
                .addLongMetric(REQUEST_SIZE_FIELD);
    }

    /**
     * One retaining dimension, METRIC_NAME_TAG, then 23 long and 9 double metrics. SYSTEM_METRIC
     * is its only caller and adds EVENT_TIME_FIELD.
     */
    private static FactMeta.Builder systemMetricsBaseBuilder() {
        return new FactMeta.Builder(SYSTEM_METRIC_NAME)
                .addRetainingDimension(METRIC_NAME_TAG)

                .addLongMetric(AVAILABLE_PROCESSORS)
                .addLongMetric(CLASSES_LOADED)
                .addLongMetric(CLASSES_LOADED_TOTAL)
                .addLongMetric(CLASSES_UNLOADED)
                .addLongMetric(COMMITTED_VIRTUAL_MEMORY_SIZE)
                .addLongMetric(COMMITTED_MEMORY)
                .addLongMetric(FREE_PHYSICAL_MEMORY_SIZE)
                .addLongMetric(FREE_SWAP_SPACE_SIZE)
                .addLongMetric(GCG1_MARKSWEEP_COLLECTION_COUNT)
                .addLongMetric(GCG1_MARKSWEEP_COLLECTION_TIME)
                .addLongMetric(GC_PARNEW_COLLECTION_COUNT)
                .addLongMetric(GC_PARNEW_COLLECTION_TIME)
                .addLongMetric(HEAP_COMMITTED)
                .addLongMetric(HEAP_TOTAL)
                .addLongMetric(HEAP_USED)
                .addLongMetric(INIT_MEMORY)
                .addLongMetric(JAVA_UPTIME)
                .addLongMetric(MAX_MEMORY)
                .addLongMetric(PROCESS_CPU_TIME)
                .addLongMetric(THREAD_COUNT)
                .addLongMetric(TOTAL_PHYSICAL_MEMORY_SIZE)
                .addLongMetric(TOTAL_SWAP_SPACE_SIZE)
                .addLongMetric(USED_MEMORY)

                .addDoubleMetric(CPU)
                .addDoubleMetric(LOAD_AVERAGE)
                .addDoubleMetric(GCG1_OLD_GENERATION_COLLECTION_COUNT)
                .addDoubleMetric(GCG1_OLD_GENERATION_COLLECTION_TIME)
                .addDoubleMetric(GCG1_YOUNG_GENERATION_COLLECTION_COUNT)
                .addDoubleMetric(GCG1_YOUNG_GENERATION_COLLECTION_TIME)
                .addDoubleMetric(PROCESS_CPU_LOAD)
                .addDoubleMetric(SYSTEM_CPU_LOAD)
                .addDoubleMetric(SYSTEM_LOAD_AVERAGE);
    }

    /**
     * Public so callers can build descriptors for custom metrics under any name. The builder comes
     * back with METRIC_NAME_TAG, IS_PRODUCTION and FACTS_FIELD as retaining dimensions and no
     * metrics, and calling build() is left to the caller. Each call returns a separate builder.
     */
    public static FactMeta.Builder customMetricsBaseBuilder(String metricName) {
        return new FactMeta.Builder(metricName)
                .addRetainingDimension(METRIC_NAME_TAG)
                .addRetainingDimension(IS_PRODUCTION)
                .addRetainingDimension(FACTS_FIELD);
    }
}
