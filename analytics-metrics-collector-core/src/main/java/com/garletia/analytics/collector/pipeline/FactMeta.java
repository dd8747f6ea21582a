/*
 * Describes the shape of an aggregated fact: its name plus lists of retaining dimensions,
 * collapsible dimensions, long metrics and double metrics. Instances are made only through the
 * nested Builder, whose add methods append names in call order and allow duplicates.
 * ScheduledLimiterAndAggregator reads these lists to configure its limiter and uses the name as
 * the type of every fact it emits.
 */
package com.garletia.analytics.collector.pipeline;

import java.util.ArrayList;
import java.util.Collection;

public class FactMeta {

    private String name;
    private Collection<String> retainingDimensions;
    private Collection<String> collapsibleDimensions;
    private Collection<String> longMetrics;
    private Collection<String> doubleMetrics;
    
    /**
     * Each add method returns the builder so calls chain, e.g. new
     * Builder("requests").addRetainingDimension("host").addLongMetric("latency").build().
     */
    public static class Builder {

        private String name;
        private Collection<String> retainingDimensions = new ArrayList<String>();
        private Collection<String> collapsibleDimensions = new ArrayList<String>();
        private Collection<String> longMetrics = new ArrayList<String>();
        private Collection<String> doubleMetrics = new ArrayList<String>();

        public Builder(String name) {
            this.name = name;
        }
        
        public Builder addRetainingDimension(String name) {
            retainingDimensions.add(name);
            return this;
        }
        
        public Builder addCollapsibleDimension(String name) {
            collapsibleDimensions.add(name);
            return this;
        }
        
        public Builder addLongMetric(String name) {
            longMetrics.add(name);
            return this;
        }
        
        public Builder addDoubleMetric(String name) {
            doubleMetrics.add(name);
            return this;
        }
        
        public FactMeta build() {
            // The built object keeps the builder's own lists, not copies, so adding to the same
            // builder after build also changes the earlier FactMeta.
            return new FactMeta(name, retainingDimensions, collapsibleDimensions, longMetrics, doubleMetrics);
        }
    }
    
    private FactMeta(String name, 
            Collection<String> retainingDimensions,
            Collection<String> collapsibleDimensions,
            Collection<String> longMetrics,
            Collection<String> doubleMetrics) {
        this.name = name;
        this.retainingDimensions = retainingDimensions;
        this.collapsibleDimensions = collapsibleDimensions;
        this.longMetrics = longMetrics;
        this.doubleMetrics = doubleMetrics;
    }

    public String getName() {
        return name;
    }
    
    /**
     * Getters return the stored lists themselves, so changes made through them are seen by every
     * holder.
     */
    public Collection<String> getRetainingDimensions() {
        return retainingDimensions;
    }
    
    public Collection<String> getCollapsibleDimensions() {
        return collapsibleDimensions;
    }
    
    public Collection<String> getLongMetrics() {
        return longMetrics;
    }
    
    public Collection<String> getDoubleMetrics() {
        return doubleMetrics;
    }
}
