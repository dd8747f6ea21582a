/*
 * Holds one event as a map of text dimensions, a map of long metrics and a map of double metrics,
 * plus aggregated and limited flags and an attribute map that is created only on first use. The
 * setters delete a key instead of storing a null value (or, for dimensions, an empty one). The
 * UserEvent methods look names up by their NamePath text and read missing metrics as zero. convert
 * builds a Fact from a MetricRecord, and FactCombiner merges several Facts into one.
 */
package com.garletia.analytics.collector.pipeline;

import com.google.common.primitives.Doubles;
import com.google.common.primitives.Longs;
import com.garletia.analytics.collector.log.MetricRecord;
import com.garletia.analytics.collector.util.Tuple;
import com.garletia.analytics.limiter.NamePath;
import com.garletia.analytics.limiter.UserEvent;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class Fact implements UserEvent {
	public enum Attribute {
		BASE_PATH;
	}
	
    private final Map<String, String> dimensions;
    private final Map<String, Long> longMetrics;
	private final Map<String, Double> doubleMetrics;
	private final boolean aggregated;
    private final boolean limited;
    /**
     * Stays null until the first setAttribute call; getAttributes and getAttribute treat null as
     * having no attributes.
     */
    @Nullable
	private EnumMap<Attribute, String> attributes = null;

	public Fact() {
		this(new HashMap<>(), new HashMap<>(), new HashMap<>(), false, false);
	}
	
	public Fact(boolean aggregated, boolean limited) {
		this(new HashMap<>(), new HashMap<>(), new HashMap<>(), aggregated, limited);
	}

	public Fact(Map<String, String> dimensions) {
		this(dimensions, new HashMap<>(), new HashMap<>(), false, false);
	}
	
    /**
     * The three maps are stored as given, not copied, so later changes made through the caller's
     * references show up in this Fact.
     */
    public Fact(Map<String, String> dimensions, Map<String, Long> longMetrics, Map<String, Double> doubleMetrics, 
    				boolean aggregated, boolean limited) {
        this.dimensions = dimensions;
        this.longMetrics = longMetrics;
		this.doubleMetrics = doubleMetrics;
		this.aggregated = aggregated;
		this.limited = limited;
    }

    @Override
	public String toString() {
		return "Fact[dimensions=" + dimensions + ", longMetrics=" + longMetrics + ", doubleMetrics=" + doubleMetrics +
				", aggregated=" + aggregated + ", limited=" + limited + ", attributes=" + attributes + "]";
	}

	/**
	 * Returns the map's live key set, so it changes as dimensions are set or removed.
	 */
	public Set<String> getDimensions() {
    	return dimensions.keySet();
    }
    
    /**
     * Returns a copy, so a caller can loop over it while setting dimensions on this or another
     * Fact.
     */
    public Map<String,String> getDimensionMap() {
    	return new HashMap<>(dimensions);
    }
    
    @Nullable
    public String getDimension(String name) {
    	return dimensions.get(name);
    }
    
    /**
     * Both null and "" remove the dimension, so passing "" deletes an existing value.
     */
    public void setDimension(String name, @Nullable String value) {
    	if (StringUtils.isNotEmpty(value)) {
    		dimensions.put(name, value);
    	} else {
    		dimensions.remove(name);
    	}
    }
    
	public Set<String> getLongMetrics() {
		return longMetrics.keySet();
	}

	public @Nullable Long getLongMetric(String name) {
		return longMetrics.get(name);
	}

	public void setLongMetric(String name, @Nullable Long value) {
		if (value != null) {
			longMetrics.put(name, value);
		} else {
			longMetrics.remove(name);
		}
	}

	public Set<String> getDoubleMetrics() {
		return doubleMetrics.keySet();
	}

	public @Nullable Double getDoubleMetric(String name) {
		return doubleMetrics.get(name);
	}

	/**
	 * Any Number is stored as a double; for example, Long 3 is stored as 3.0.
	 */
	public void setDoubleMetric(String name, @Nullable Number value) {
		if (value != null) {
			doubleMetrics.put(name, value.doubleValue());
		} else {
			doubleMetrics.remove(name);
		}
	}

	@Override
	@Nullable
    public Object getDimensionValue(NamePath dimName) {
        // Returns null when the dimension is absent.
        return getDimension(dimName.toString());
    }

    @Override
    public Object[] getDimensionValues(NamePath[] dimNames) {
        Object[] result = new Object[dimNames.length];
        for (int i = 0; i < dimNames.length; i++) {
            result[i] = getDimensionValue(dimNames[i]);
        }
        return result;
    }

    @Override
    public long[] getLongMetrics(NamePath[] metricNames) {
        long[] result = new long[metricNames.length];
        for (int i = 0; i < metricNames.length; i++) {
			// A missing metric gives 0, so an absent metric and a stored 0 read the same here.
			result[i] = ObjectUtils.defaultIfNull(getLongMetric(metricNames[i].toString()), 0L);
		}
        return result;
    }
    
	@Override
	public double[] getDoubleMetrics(NamePath[] metricNames) {
		double[] result = new double[metricNames.length];
		for (int i = 0; i < metricNames.length; i++) {
			result[i] = ObjectUtils.defaultIfNull(getDoubleMetric(metricNames[i].toString()), 0.0);
		}
		return result;
	}
	
	public boolean isAggregated() {
		return aggregated;
	}
	
	public boolean isLimited() {
		return limited;
	}

	public Set<Attribute> getAttributes() {
		if (attributes != null) {
			return attributes.keySet();
		}
		return Collections.emptySet();
	}

	@Nullable
	public String getAttribute(Attribute attr) {
		if (attributes != null) {
			return attributes.get(attr);
		}
		return null;
	}

	/**
	 * A null value is stored, so the key still appears in getAttributes even though getAttribute
	 * returns null.
	 */
	public void setAttribute(Attribute attr, @Nullable String value) {
		if (attributes == null) {
			attributes = new EnumMap<>(Attribute.class);
		}
		attributes.put(attr, value);
	}

	/**
	 * The inverse of MetricRecord.convert: the name becomes the metric_name dimension and the tags
	 * the other dimensions; each value becomes a long metric, or a double metric when it has a
	 * fraction or exponent ("0.5"), and values that are no numbers are left out. The record's time,
	 * or the current time when it has none, becomes the "_time" metric.
	 */
	public static Fact convert(MetricRecord record, String name) {
		Fact fact = new Fact();
		// Tags are set after this, so a tag named metric_name overrides the name; a tag with an
		// empty value is dropped by setDimension.
		fact.setDimension("metric_name", name);
		for (Tuple<String, String> tag : record.getTags()) {
			fact.setDimension(tag.first(), tag.second());
		}
		for (Tuple<String, String> value : record.getValues()) {
			// Longs.tryParse gives null for "0.5" and "1e3", so those fall through to the double
			// branch; Doubles.tryParse gives null for text that is no number, and setDoubleMetric
			// then removes the key rather than storing it.
			Long longValue = Longs.tryParse(value.second());
			if (longValue != null) {
				fact.setLongMetric(value.first(), longValue);
			} else {
				fact.setDoubleMetric(value.first(), Doubles.tryParse(value.second()));
			}
		}
		// A negative time counts as none; for example, -1 becomes System.currentTimeMillis().
		// Because this is set last, it overwrites any record value named "_time".
		fact.setLongMetric("_time", record.getTime() >= 0 ? record.getTime() : System.currentTimeMillis());
		return fact;
	}
}
