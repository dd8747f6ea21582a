/*
 * Holds limiter settings in final fields for a strategy to read. Scalars and the strategy are
 * stored as given, with no range or null checks, so a value such as -1 passes straight through.
 * Array cloning is shallow: the arrays are new but the NamePath elements are shared, and
 * StringNamePath elements cannot change since their name is final.
 */
package com.garletia.analytics.limiter.processor;

import com.garletia.analytics.limiter.EventProcessorConfig;
import com.garletia.analytics.limiter.NamePath;
import com.garletia.analytics.limiter.StrategyType;

/**
 * A fixed copy of a limiter configuration. The arrays are copied in and out.
 */
public class ImmutableEventProcessorConfig implements EventProcessorConfig {

    private final int maxOutput;
    private final int samplingSize;
    private final int containerSize;
    private final double distributionBound;
    private final StrategyType strategy;
    private final NamePath[] retainingDims;
    private final NamePath[] collapsibleDims;
    private final NamePath[] longMetricDims;
    private final NamePath[] doubleMetricDims;

    /**
     * Parameter order matters: maxOutput, samplingSize and containerSize are all ints, so swapping
     * two of them still compiles.
     */
    public ImmutableEventProcessorConfig(int maxOutput, int samplingSize, int containerSize, double distributionBound,
                                         StrategyType strategy, NamePath[] retainingDims, NamePath[] collapsibleDims,
                                         NamePath[] longMetricDims, NamePath[] doubleMetricDims) {
        this.maxOutput = maxOutput;
        this.samplingSize = samplingSize;
        this.containerSize = containerSize;
        this.distributionBound = distributionBound;
        this.strategy = strategy;
        // clone() throws NullPointerException on a null array, so every dimension and metric list
        // must be supplied, empty if unused.
        this.retainingDims = retainingDims.clone();
        this.collapsibleDims = collapsibleDims.clone();
        this.longMetricDims = longMetricDims.clone();
        this.doubleMetricDims = doubleMetricDims.clone();
    }

    @Override
    public StrategyType getStrategy() {
        return strategy;
    }

    @Override
    public int getMaxOutput() {
        return maxOutput;
    }

    @Override
    public int getSamplingSize() {
        return samplingSize;
    }

    @Override
    public int getContainerSize() {
        return containerSize;
    }

    @Override
    public double getDistributionBound() {
        return distributionBound;
    }

    @Override
    public NamePath[] getCollapsibleDims() {
        // Each call allocates a new array, and writes into it never reach the stored list.
        return collapsibleDims.clone();
    }

    @Override
    public NamePath[] getRetainingDims() {
        return retainingDims.clone();
    }

    @Override
    public NamePath[] getLongMetricDims() {
        return longMetricDims.clone();
    }

    @Override
    public NamePath[] getDoubleMetricDims() {
        return doubleMetricDims.clone();
    }
}
