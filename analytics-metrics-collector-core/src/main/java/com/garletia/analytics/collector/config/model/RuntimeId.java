/*
 * Holds the identifiers of one runtime, such as organization, environment, cluster and server,
 * plus a production flag. All of them are nullable fields with plain getters and setters, stored
 * and returned unchanged, with no parsing or link between fields.
 */
package com.garletia.analytics.collector.config.model;

import javax.annotation.Nullable;

public class RuntimeId {

    @Nullable
    private String masterOrgId;
    @Nullable
    private String orgId;
    @Nullable
    private String envId;
    @Nullable
    private String envType;
    @Nullable
    private String clusterId;
    @Nullable
    private String runtimeId;
    @Nullable
    private String serverName;

    @Nullable
    private Boolean production;

    @Nullable
    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    @Nullable
    public String getEnvId() {
        return envId;
    }

    public void setEnvId(String envId) {
        this.envId = envId;
    }

    @Nullable
    public String getRuntimeId() {
        return runtimeId;
    }

    public void setRuntimeId(String runtimeId) {
        this.runtimeId = runtimeId;
    }

    @Nullable
    public String getMasterOrgId() {
        return masterOrgId;
    }

    public void setMasterOrgId(String masterOrgId) {
        this.masterOrgId = masterOrgId;
    }

    @Nullable
    public String getEnvType() {
        return envType;
    }

    public void setEnvType(String envType) {
        this.envType = envType;
    }

    @Nullable
    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    @Nullable
    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /**
     * Returns the Boolean wrapper, so if (id.isProduction()) throws NullPointerException when the
     * flag was never set. Boolean.TRUE.equals(id.isProduction()) treats null as not production.
     */
    @Nullable
    public Boolean isProduction() {
        return production;
    }

    public void setProduction(@Nullable Boolean production) {
        this.production = production;
    }
}
