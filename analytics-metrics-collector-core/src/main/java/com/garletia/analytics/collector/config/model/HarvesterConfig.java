/*
 * Mutable bean of three optional settings; each getter returns exactly what its setter last
 * stored, and null until set.
 */
package com.garletia.analytics.collector.config.model;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Harvester section of the runtime config: its type, the product tier and the config files it
 * needs.
 */
public class HarvesterConfig {
    /**
     * Boxed Integer, so a missing tier stays null instead of defaulting to zero.
     */
    @Nullable
    private Integer productTier;
    @Nullable
    private HarvesterType type;
    @Nullable
    private List<FileContent> configFiles;

    @Nullable
    public Integer getProductTier() {
        return productTier;
    }

    public void setProductTier(@Nullable Integer productTier) {
        this.productTier = productTier;
    }

    @Nullable
    public HarvesterType getType() {
        return type;
    }

    public void setType(@Nullable HarvesterType type) {
        this.type = type;
    }

    @Nullable
    public List<FileContent> getConfigFiles() {
        return configFiles;
    }

    /**
     * Keeps the given list reference as is; the FileContent entries in it are not validated here.
     */
    public void setConfigFiles(@Nullable List<FileContent> configFiles) {
        this.configFiles = configFiles;
    }
}
