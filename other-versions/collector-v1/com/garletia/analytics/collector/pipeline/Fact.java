/*
 * Holds a named record of string dimensions and long and double metrics, each in its own map keyed
 * by name, and exposes it to the limiter through the UserEvent methods. Setters treat a null value
 * as removal, so a stored entry is never null. The UserEvent readers use each NamePath's string
 * form as the key and turn missing metrics into zero.
 */
package com.garletia.analytics.collector.pipeline;

import com.garletia.analytics.limiter.NamePath;
import com.garletia.analytics.limiter.UserEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;

public class Fact implements UserEvent {

    private String name;
    private Map<String, String> dimensions = new HashMap<>();
    private Map<String, Long> longMetrics = new HashMap<>();
    private Map<String, Double> doubleMetrics = new HashMap<>();

    public Fact(String name) {
        this.name = name;
    }

    public Fact(String name, Map<String, String> dimensions) {
        this(name);
        // The given map is used as is, not copied, so later changes by the caller show up in this
        // fact and the reverse.
        this.dimensions = dimensions;
    }

    public Fact(String name, Map<String, String> dimensions, 
            Map<String, Long> longMetrics, Map<String, Double> doubleMetrics) {

        this(name, dimensions);
        // The caller's metric maps are adopted directly in the same way.
        this.longMetrics = longMetrics;
        this.doubleMetrics = doubleMetrics;
    }

    public String toString() {
        return "Fact["
            + "name=" + name 
            + ", dimensions=" + dimensions
            + ", longMetrics=" + longMetrics
            + ", doubleMetrics=" + doubleMetrics 
            + "]";
    }
    
    public String getName() {
        return name;
    }
    // Dimension operations
    
    public Set<String> getDimensions() {
        // Returns the map's key set view, which follows later additions and removals of
        // dimensions.
        return dimensions.keySet();
    }
    
    public String getDimension(String name) {
        return dimensions.get(name);
    }
    
    public void setDimension(String name, String value) {
        if (value != null) {
            dimensions.put(name, value);            
        } else { 
            // remove dimension with null value
            dimensions.remove(name);
        }
    }
    
    // Long metric operations
    
    public Set<String> getLongMetrics() {
        return longMetrics.keySet();
    }
    
    public Long getLongMetric(String name) {
        return longMetrics.get(name);
    }
    
    public void setLongMetric(String name, Long value) {
        if (value != null) {
          longMetrics.put(name, value);            
        } else {
            // remove metric with null value
            longMetrics.remove(name);
        }
    }
    
    // Double metric operations
    
    public Set<String> getDoubleMetrics() {
        return doubleMetrics.keySet();
    }
    
    public Double getDoubleMetric(String name) {
        return doubleMetrics.get(name);
    }
    
    public void setDoubleMetric(String name, Double value) {
        if (value != null) {
            doubleMetrics.put(name, value);            
        } else {
            // remove metric with null value
            doubleMetrics.remove(name);
        }
    }       

    // UserEvent implementation

    @Override
    public Object getDimensionValue(NamePath dimName) {
        // An absent dimension yields null, unlike the metric readers, which default to zero.
        return getDimension(dimName.toString());
    }

    @Override
    public Object[] getDimensionValues(NamePath[] dimNames) {
        final Object[] result = new Object[dimNames.length];
        for(int i=0; i<dimNames.length; i++) {
            result[i] = getDimensionValue(dimNames[i]);
        }
        return result;
    }

    @Override
    public long[] getLongMetrics(NamePath[] metricNames) {
        final long[] result = new long[metricNames.length];
        for(int i=0; i<metricNames.length; i++) {
            // Example: names ["latency.sum", "hits"] with only latency.sum=5 stored give [5, 0];
            // an absent name cannot be told apart from a stored 0.
            result[i] = ObjectUtils.defaultIfNull(getLongMetric(metricNames[i].toString()), 0L);
        }
        return result;
    }

    @Override
    public double[] getDoubleMetrics(NamePath[] metricNames) {
        final double[] result = new double[metricNames.length];
        for(int i=0; i<metricNames.length; i++) {
            // Missing double metrics become 0.0 in the same way.
            result[i] = ObjectUtils.defaultIfNull(getDoubleMetric(metricNames[i].toString()), 0.0);
        }
        return result;
    }
    
}
