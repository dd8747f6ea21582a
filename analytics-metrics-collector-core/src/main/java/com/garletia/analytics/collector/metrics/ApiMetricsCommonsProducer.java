/*
 * Builds, on each produce() call, either one Fact of deployment dimensions or none at all. Values
 * are read from Configuration on every call, so a configuration change shows up in the next fact
 * produced.
 */
package com.garletia.analytics.collector.metrics;

import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.config.DeploymentType;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventProducer;
import com.garletia.analytics.collector.pipeline.Fact;

import java.util.Collection;
import java.util.Collections;

/**
 * Produces the commons of the API metric batches: the deployment identity and the public IP.
 * Nothing is produced while org, env, runtime id or deployment type is unknown, so no batch starts.
 */
public class ApiMetricsCommonsProducer implements EventProducer<Fact> {

  private final Configuration configuration;

  public ApiMetricsCommonsProducer(Configuration configuration) {
    this.configuration = configuration;
  }

  @Override
  public Collection<Event<Fact>> produce() {
    final DeploymentType deploymentType = configuration.getDeploymentType();
    final String runtimeId = configuration.getRuntimeId();
    // Cluster id, server id and public IP are not part of this check, so they are passed to
    // setDimension below as returned, null included.
    if (configuration.getOrgId() == null || configuration.getEnvId() == null || runtimeId == null
        || deploymentType == null) {
      return Collections.emptyList();
    }
    final Fact fact = new Fact();
    // The enum constant's name() is used, so the dimension value is the constant's identifier as
    // declared.
    fact.setDimension(Metrics.DEPLOYMENT_TYPE_TAG, deploymentType.name());
    fact.setDimension(Metrics.ORG_ID_TAG, configuration.getOrgId());
    fact.setDimension(Metrics.ENV_ID_TAG, configuration.getEnvId());
    fact.setDimension(Metrics.WORKER_ID_TAG, runtimeId);
    fact.setDimension(Metrics.CLUSTER_ID_TAG, configuration.getClusterId());
    fact.setDimension(Metrics.SERVER_ID_TAG, configuration.getServerId());
    fact.setDimension(Metrics.PUBLIC_IP_TAG, configuration.getPublicIP());
    // A one-element immutable collection wrapping the new fact.
    return Collections.singleton(new Event<>(fact));
  }
}
