/*
 * Adds deployment type, org, env, cluster, worker and app dimensions to each fact passing through
 * the pipeline, or drops the fact when org, env or runtime id is missing. All values are read once
 * from the configuration at construction.
 */
package com.garletia.analytics.collector.config;

import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventMapper;
import com.garletia.analytics.collector.pipeline.Fact;

import java.util.Collection;
import java.util.Collections;

public class EnvironmentProvider implements EventMapper<Fact, Fact> {

    Configuration configuration;

    String appId;
    String orgId;
    String envId;
    String clusterId;
    String runtimeId;
    String deploymentType;

    public EnvironmentProvider(Configuration configuration, String appId) {
        this.appId = appId;
        this.configuration = configuration;
        this.orgId = configuration.getOrgId();
        this.envId = configuration.getEnvId();
        this.clusterId = configuration.getClusterId();
        this.runtimeId = configuration.getRuntimeId();
        // Computed after getOrgId, which is what sets the hybrid flag this reads.
        this.deploymentType = configuration.isHybrid() ? "HYBRID" : "CLOUDHUB";
    }

    @Override
    public Collection<Event<Fact>> process(Event<Fact> event) {
        Fact fact = event.getValue();
        // These are the same three ids isDisabled requires, and a missing one yields an empty
        // result instead of a partially tagged fact.
        if (orgId == null || envId == null || runtimeId == null) {
            return Collections.emptyList();
        }
        fact.setDimension("deployment_type", deploymentType);
        fact.setDimension("org_id", orgId);
        fact.setDimension("env_id", envId);
        fact.setDimension("cluster_id", clusterId);
        fact.setDimension("worker_id", runtimeId);
        fact.setDimension("app_id", appId);
        return Collections.singleton(new Event<>(event.getTime(), fact));
    }
}
