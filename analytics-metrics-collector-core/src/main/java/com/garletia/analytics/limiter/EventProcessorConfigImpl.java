/*
 * Holds the limiter settings with defaults and fills them either through individual setters or
 * from an Apache Commons Configuration, with Properties converted to one first. Scalars are plain
 * fields, and the four dimension groups are NamePath sets that callers can read or replace
 * directly. The EventProcessorConfig array getters return sorted copies of those sets. Strategy
 * starts null, and the sets stay null until setConfiguration or a setter assigns them.
 */
package com.garletia.analytics.limiter;

import com.garletia.analytics.limiter.data.StringNamePath;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ConfigurationConverter;

public class EventProcessorConfigImpl implements EventProcessorConfig {
    // config properties
    public static final String LIMITER_STRATEGY_NAME = "limiter.strategy.name";
    public static final String LIMITER_STRATEGY_SAMPLING_SIZE = "limiter.strategy.sampling-size";
    public static final String LIMITER_STRATEGY_CONTAINER_SIZE = "limiter.strategy.container-size";
    public static final String LIMITER_OUTPUT_MAXIMUM = "limiter.output.size";
    public static final String LIMITER_STRATEGY_DISTRIBUTION_BOUND = "limiter.output.distribution-bound";
    /**
     * Each dimension key is read as a string array, with one StringNamePath made per element.
     */
    public static final String LIMITER_INPUT_COLLASPSEABLE_DIMENSIONS = "limiter.input.collaspeble-dimensions";
    public static final String LIMITER_INPUT_RETAINING_DIMENSIONS = "limiter.input.retaining-dimensions";
    public static final String LIMITER_INPUT_LONG_METRIC_DIMENSIONS = "limiter.input.long-metric-dimensions";
    public static final String LIMITER_INPUT_DOUBLE_METRIC_DIMENSIONS = "limiter.input.double-metric-dimensions";


    //default values
    private static final int DEFAULT_MAX_OUTPUT = 100;

    /**
     * No default; stays null unless set, and the builder rejects a null strategy at build time.
     */
    private StrategyType strategy;

    private int maxOutput = DEFAULT_MAX_OUTPUT;

    private int containerSize = 1000;

    private int samplingSize = 10;

    private double distributionBound = 0.8;

    /**
     * Null until setConfiguration or the setter runs; getSortedArray turns a null set into an
     * empty array.
     */
    private Set<NamePath> collapsibleDimensions;

    private Set<NamePath> retainingDimensions;

    private Set<NamePath> longMetricDimensions;

    private Set<NamePath> doubleMetricDimensions;

    public void setProperties(Properties properties) {
        setConfiguration(ConfigurationConverter.getConfiguration(properties));
    }

    /**
     * Only keys that are present change scalar values, since each getInt/getDouble falls back to
     * the current field: a configuration with only limiter.output.size=50 leaves the container
     * size at 1000. Values read here skip the range checks the setters apply.
     */
    public void setConfiguration(Configuration config) {
        String strategyName = config.getString(LIMITER_STRATEGY_NAME);
        // A missing strategy name keeps the current strategy; a name StrategyType.fromName cannot
        // resolve throws.
        if (strategyName != null) {
            StrategyType s = StrategyType.fromName(strategyName);
            if (s == null) {
                throw new IllegalArgumentException(strategyName + " is not a valid strategy.");
            }
            strategy = s;
        }
        maxOutput = config.getInt(LIMITER_OUTPUT_MAXIMUM, maxOutput);
        samplingSize = config.getInt(LIMITER_STRATEGY_SAMPLING_SIZE, samplingSize);
        containerSize = config.getInt(LIMITER_STRATEGY_CONTAINER_SIZE, containerSize);
        distributionBound = config.getDouble(LIMITER_STRATEGY_DISTRIBUTION_BOUND, distributionBound);

        NamePath[] pathArray;
        pathArray = toNamePaths(config, LIMITER_INPUT_COLLASPSEABLE_DIMENSIONS);
        // All four dimension sets are always replaced with new sets, even when their key is
        // absent, so sets assigned earlier through the setters are discarded.
        collapsibleDimensions = new HashSet<NamePath>();
        collapsibleDimensions.addAll(Arrays.<NamePath>asList(pathArray));

        pathArray = toNamePaths(config, LIMITER_INPUT_RETAINING_DIMENSIONS);
        retainingDimensions = new HashSet<NamePath>();
        retainingDimensions.addAll(Arrays.<NamePath>asList(pathArray));

        pathArray = toNamePaths(config, LIMITER_INPUT_LONG_METRIC_DIMENSIONS);
        longMetricDimensions = new HashSet<NamePath>();
        longMetricDimensions.addAll(Arrays.<NamePath>asList(pathArray));

        pathArray = toNamePaths(config, LIMITER_INPUT_DOUBLE_METRIC_DIMENSIONS);
        doubleMetricDimensions = new HashSet<NamePath>();
        doubleMetricDimensions.addAll(Arrays.<NamePath>asList(pathArray));
    }

    public Properties toProperties() {
        return ConfigurationConverter.getProperties(toConfiguration());
    }

    public Configuration toConfiguration() {
        throw new UnsupportedOperationException("This operation is not supported right now.");
    }

    private NamePath[] toNamePaths(Configuration config, String propertyName) {
        // Apache Commons Configuration gives an empty array for a missing key; the null check
        // yields an empty array as well.
        String[] flatNamePaths = config.getStringArray(propertyName);

        if (flatNamePaths == null) {
            return new NamePath[0];
        } else {
            NamePath[] result = new NamePath[flatNamePaths.length];

            for (int i = 0; i < flatNamePaths.length; i++) {
                // A null element stays null in the array and becomes a null member of the HashSet.
                result[i] = flatNamePaths[i] == null ? null : new StringNamePath(flatNamePaths[i]);
            }

            return result;
        }
    }

    @Override
    public StrategyType getStrategy() {
        return strategy;
    }

    public void setStrategy(StrategyType strategy) {
        this.strategy = strategy;
    }

    @Override
    public int getMaxOutput() {
        return maxOutput;
    }

    public void setMaxOutput(int maxOutput) {
        // Zero is allowed here, although the builder requires a positive max output.
        if (maxOutput < 0) {
            throw new IllegalArgumentException("Can only have a non-negative maxOutputSize");
        }

        this.maxOutput = maxOutput;
    }

    @Override
    public int getSamplingSize() {
        return samplingSize;
    }

    public void setSamplingSize(int samplingSize) {
        if (samplingSize < 0) {
            throw new IllegalArgumentException("Can only have a non-negative samplingSize");
        }
        this.samplingSize = samplingSize;
    }

    @Override
    public int getContainerSize() {
        return containerSize;
    }

    public void setContainerSize(int containerSize) {
        // Unlike the other size setters, zero is rejected here.
        if (containerSize <= 0) {
            throw new IllegalArgumentException("Can only have a positive containerSize");
        }
        this.containerSize = containerSize;
    }

    @Override
    public double getDistributionBound() {
        return distributionBound;
    }

    /**
     * No range check; any double is stored.
     */
    public void setDistributionBound(double distributionBound) {
        this.distributionBound = distributionBound;
    }

    /**
     * Returns the live set, not a copy; DefaultEventProcessorBuilder reads these sets and later
     * replaces them.
     */
    public Set<NamePath> getCollapsibleDimensions() {
        return collapsibleDimensions;
    }

    /**
     * Stores the caller's set itself, so later changes the caller makes to it show through here.
     */
    public void setCollapsibleDimensions(Set<NamePath> collapsibleDimensions) {
        this.collapsibleDimensions = collapsibleDimensions;
    }

    public Set<NamePath> getRetainingDimensions() {
        return retainingDimensions;
    }

    public void setRetainingDimensions(Set<NamePath> retainingDimensions) {
        this.retainingDimensions = retainingDimensions;
    }

    public Set<NamePath> getLongMetricDimensions() {
        return longMetricDimensions;
    }

    public void setLongMetricDimensions(Set<NamePath> metricDimensions) {
        this.longMetricDimensions = metricDimensions;
    }

    public Set<NamePath> getDoubleMetricDimensions() {
        return doubleMetricDimensions;
    }

    public void setDoubleMetricDimensions(Set<NamePath> metricDimensions) {
        this.doubleMetricDimensions = metricDimensions;
    }

    @Override
    public NamePath[] getCollapsibleDims() {
        return getSortedArray(collapsibleDimensions);
    }

    @Override
    public NamePath[] getRetainingDims() {
        return getSortedArray(retainingDimensions);
    }

    @Override
    public NamePath[] getLongMetricDims(){
        return getSortedArray(getLongMetricDimensions());
    }

    @Override
    public NamePath[] getDoubleMetricDims(){
        return getSortedArray(getDoubleMetricDimensions());
    }

    /**
     * Copies the set into a new array and sorts it with
     * StringNamePath.CASE_INSENSITIVE_NAME_PATH_COMPARATOR, so the order does not depend on
     * HashSet iteration; a null set yields an empty array.
     */
    private NamePath[] getSortedArray(Set<NamePath> namePaths){
        if(namePaths != null) {
            NamePath[] result = namePaths.toArray(new NamePath[namePaths.size()]);
            Arrays.sort(result, StringNamePath.CASE_INSENSITIVE_NAME_PATH_COMPARATOR);
            return result;
        } else {
            return new NamePath[0];
        }
    }

    @Override
    public String toString() {
        // Prints dimensions through the sorted array getters, so the text is the same across runs
        // for the same sets.
        return "EventProcessorConfig ["
                + "\n  strategy=" + strategy
                + ", \n  maxOutput=" + maxOutput
                + ", \n  samplingSize=" + samplingSize
                + ", \n  containerSize=" + containerSize
                + ", \n  collapsibleDimensions=" + Arrays.toString(getCollapsibleDims())
                + ", \n  retainingDimensions=" + Arrays.toString(getRetainingDims())
                + ", \n  longMetricDimensions=" + Arrays.toString(getLongMetricDims())
                + ", \n  doubleMetricDimensions=" + Arrays.toString(getDoubleMetricDims())
                + "]";
    }

}
