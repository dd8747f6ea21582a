/*
 * Mutable bean holding four optional settings, each read and written through a plain getter and
 * setter pair with no validation or defaulting.
 */
package com.garletia.analytics.collector.config.model;

import java.util.List;

import javax.annotation.Nullable;

/**
 * ABP metrics section of the runtime config. Every field may be null.
 */
public class AbpMetrics {
    /**
     * Boxed Boolean rather than boolean, so an absent setting stays null and is told apart from
     * false.
     */
    @Nullable
    private Boolean enabled;
    @Nullable
    private Integer frequency;
    @Nullable
    private List<String> whitelist;
    @Nullable
    private List<String> blacklist;

    @Nullable
    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(@Nullable Boolean enabled) {
        this.enabled = enabled;
    }

    @Nullable
    public Integer getFrequency() {
        return frequency;
    }

    public void setFrequency(@Nullable Integer frequency) {
        this.frequency = frequency;
    }

    @Nullable
    public List<String> getWhitelist() {
        return whitelist;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show through
     * getWhitelist.
     */
    public void setWhitelist(@Nullable List<String> whitelist) {
        this.whitelist = whitelist;
    }

    @Nullable
    public List<String> getBlacklist() {
        return blacklist;
    }

    public void setBlacklist(@Nullable List<String> blacklist) {
        this.blacklist = blacklist;
    }
}
