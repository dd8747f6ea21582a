/*
 * Defines the metric names, tag keys and deployment-type values shared by the collector, plus two
 * fact descriptions for inbound and outbound invocations. Each description is built once with
 * FactMeta.Builder, which is given the metric name, the tags kept as retaining dimensions, the
 * tags added as collapsible dimensions, and response_time as the single long metric.
 */
package com.garletia.analytics.collector.config;

import com.garletia.analytics.collector.pipeline.FactMeta;

public class Metrics {

	// Metric names
	public static final String INBOUND_METRIC_NAME = "app_inbound_metric";
	public static final String OUTBOUND_METRIC_NAME = "app_outbound_metric";
	public static final String APPSTATS_METRIC_NAME = "app_stats";
	public static final String CUSTOM_METRIC_NAME = "custom_metric";

	// Invocation metric tags
	public static final String FLOW_ID_TAG = "flow_id";
	public static final String ENDPOINT_TYPE_TAG = "endpoint_type";
	public static final String RESPONSE_TYPE_TAG = "response_type";
	public static final String APP_ID_TAG = "app_id";
	public static final String ORG_ID_TAG = "org_id";
	public static final String ENV_ID_TAG = "env_id";
	public static final String CLUSTER_ID_TAG = "cluster_id";
	public static final String WORKER_ID_TAG = "worker_id";
	public static final String PROTOCOL_TAG = "protocol";
	public static final String CLIENT_ID_TAG = "client_id";
	public static final String REMOTE_HOST_TAG = "remote_host";
    public static final String REMOTE_PORT_TAG = "remote_port";
	public static final String ENDPOINT_TAG = "endpoint";
	public static final String HOST_HEADER_TAG = "host_header";
	public static final String SOURCE_HASH_TAG = "source_hash";
	public static final String APP_HASH_TAG = "app_hash";
	public static final String WORKER_HASH_TAG = "worker_hash";
	/**
	 * PipelineRegistry's common pipeline gives RESPONSE_TYPE_TAG and this tag to FactCombiner, and
	 * passes this tag with AVG_RESPONSE_TIME_TAG to LongAverageCalculator.
	 */
	public static final String RESPONSE_TIME_TAG = "response_time";
	public static final String AVG_RESPONSE_TIME_TAG = "avg_response_time";
	/**
	 * Passed with AVG_REQUEST_COUNT_TAG to LongMetricDuplicator in PipelineRegistry's common
	 * pipeline. The dot is part of the key string itself.
	 */
	public static final String RESPONSE_TIME_COUNT_TAG = "response_time.count";
	public static final String AVG_REQUEST_COUNT_TAG = "avg_request_count";
	
	/**
	 * DEPLOYMENT_TYPE_TAG takes one of the two DEPLOYMENT_TYPE_* values declared below.
	 */
	public static final String DEPLOYMENT_TYPE_TAG = "deployment_type";
	public static final String METRIC_NAME_TAG = "metric_name";
	
    public static final String DEPLOYMENT_TYPE_HYBRID = "HYBRID";
    public static final String DEPLOYMENT_TYPE_CLOUDHUB = "CLOUDHUB";
    
	/**
	 * Retains host_header and collapses client_id, remote_host, endpoint and source_hash. These
	 * four collapsible tags are the main difference from OUTBOUND_INVOCATION.
	 */
	public static final FactMeta INBOUND_INVOCATION= new FactMeta.Builder(INBOUND_METRIC_NAME)
			.addRetainingDimension(FLOW_ID_TAG)
			.addRetainingDimension(ENDPOINT_TYPE_TAG)
			.addRetainingDimension(RESPONSE_TYPE_TAG)
			.addRetainingDimension(APP_ID_TAG)
			.addRetainingDimension(ORG_ID_TAG)
			.addRetainingDimension(ENV_ID_TAG)
			.addRetainingDimension(CLUSTER_ID_TAG)
			.addRetainingDimension(WORKER_ID_TAG)
			.addRetainingDimension(APP_HASH_TAG)
			.addRetainingDimension(WORKER_HASH_TAG)
			.addRetainingDimension(PROTOCOL_TAG)
			.addRetainingDimension(HOST_HEADER_TAG)
			.addCollapsibleDimension(CLIENT_ID_TAG)
			.addCollapsibleDimension(REMOTE_HOST_TAG)
			.addCollapsibleDimension(ENDPOINT_TAG)
			.addCollapsibleDimension(SOURCE_HASH_TAG)
			.addLongMetric(RESPONSE_TIME_TAG)
			.build();
	
    /**
     * Same retaining tags as the inbound description, except that remote_port replaces
     * host_header. Only remote_host and endpoint are collapsible, and there is no client_id or
     * source_hash.
     */
    public static final FactMeta OUTBOUND_INVOCATION= new FactMeta.Builder(OUTBOUND_METRIC_NAME)
            .addRetainingDimension(FLOW_ID_TAG)
            .addRetainingDimension(ENDPOINT_TYPE_TAG)
            .addRetainingDimension(RESPONSE_TYPE_TAG)
            .addRetainingDimension(APP_ID_TAG)
            .addRetainingDimension(ORG_ID_TAG)
            .addRetainingDimension(ENV_ID_TAG)
            .addRetainingDimension(CLUSTER_ID_TAG)
            .addRetainingDimension(WORKER_ID_TAG)
            .addRetainingDimension(APP_HASH_TAG)
            .addRetainingDimension(WORKER_HASH_TAG)
            .addRetainingDimension(PROTOCOL_TAG)
            .addRetainingDimension(REMOTE_PORT_TAG)
            .addCollapsibleDimension(REMOTE_HOST_TAG)
            .addCollapsibleDimension(ENDPOINT_TAG)
            .addLongMetric(RESPONSE_TIME_TAG)
            .build();	
	
}
