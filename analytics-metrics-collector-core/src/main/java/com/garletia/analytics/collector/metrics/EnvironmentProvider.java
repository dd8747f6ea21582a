/*
 * Stamps each fact with deployment identity dimensions: organization, environment, cluster,
 * worker, app, deployment type and optionally server. These come from a snapshot of the
 * configuration taken in the constructor. As a mapper it enriches incoming facts, and as a
 * producer it emits one fact that holds only these dimensions.
 */
package com.garletia.analytics.collector.metrics;

import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.config.DeploymentType;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventMapper;
import com.garletia.analytics.collector.pipeline.EventProducer;
import com.garletia.analytics.collector.pipeline.Fact;

import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nullable;

public class EnvironmentProvider implements EventMapper<Fact, Fact>, EventProducer<Fact> {

  Configuration configuration;
  String appId;
  @Nullable
  String orgId;
  @Nullable
  String envId;
  @Nullable
  String clusterId;
  @Nullable
  String runtimeId;
  @Nullable
  String serverId;

  @Nullable
  DeploymentType deploymentType;

  /**
   * The values are copied once here, so later changes to the configuration are not seen.
   */
  public EnvironmentProvider(Configuration configuration, String appId) {
    this.appId = appId;
    this.configuration = configuration;
    orgId = configuration.getOrgId();
    envId = configuration.getEnvId();
    clusterId = configuration.getClusterId();
    runtimeId = configuration.getRuntimeId();
    serverId = configuration.getServerId();
    deploymentType = configuration.getDeploymentType();
  }

  @Override
  public Collection<Event<Fact>> process(Event<Fact> event) {
    final Fact fact = event.getValue();
    // Without an org, environment, runtime or deployment type the event is dropped, and produce
    // then yields nothing. Cluster and server are optional.
    if (orgId == null ||
        envId == null ||
        runtimeId == null ||
        deploymentType == null) {
      return Collections.emptyList();
    }
    fact.setDimension("deployment_type", deploymentType.name());
    fact.setDimension("org_id", orgId);
    fact.setDimension("env_id", envId);
    // The cluster id is set even when it is null, whereas server_id is only added when present.
    fact.setDimension("cluster_id", clusterId);
    fact.setDimension("worker_id", runtimeId);
    fact.setDimension("app_id", appId);
    if (serverId != null) {
      fact.setDimension("server_id", serverId);
    }
    // Only the time and the mutated fact are carried into the new event.
    return Collections.singleton(new Event<Fact>(event.getTime(), fact));
  }

  @Override
  public Collection<Event<Fact>> produce() {
    final Fact fact = new Fact();
    return process(new Event<>(fact));
  }
}
