package com.garletia.analytics.collector.config;

/**
 * Where the runtime is deployed. Configuration decides it from the org id source; name() is the
 * deployment_type tag value.
 */
public enum DeploymentType {
    CLOUDHUB,
    HYBRID,
    RTF
}
