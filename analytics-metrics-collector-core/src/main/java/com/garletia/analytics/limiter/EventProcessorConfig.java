package com.garletia.analytics.limiter;

/**
 * Read-only view. EventProcessorConfigImpl returns each dimension array as a new
 * case-insensitively sorted copy, empty when unset.
 */
public interface EventProcessorConfig {
    StrategyType getStrategy();

    int getMaxOutput();

    int getSamplingSize();

    int getContainerSize();

    double getDistributionBound();

    /**
     * @return the dimensions which may be collapsed.
     */
    NamePath[] getCollapsibleDims();

    /**
     * @return the dimensions that are always retained.
     */
    NamePath[] getRetainingDims();

    /**
     * @return the long valued metric dimensions.
     */
    NamePath[] getLongMetricDims();

    /**
     * @return the double valued metric dimensions.
     */
    NamePath[] getDoubleMetricDims();
}
