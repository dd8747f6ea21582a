/*
 * Gathers limiter settings into an EventProcessorConfigImpl plus four builder-owned NamePath sets,
 * then validates and assembles them in build or buildFactory. Scalar setters and
 * setConfiguration/setProperties write straight to the config, while the add methods only grow the
 * builder's sets. Both build methods first run configure, which checks the settings and unions the
 * config's dimension sets into the builder's sets before installing those sets on the config.
 */
package com.garletia.analytics.limiter;

import com.garletia.analytics.limiter.processor.EventProcessorImpl;
import com.garletia.analytics.limiter.processor.ImmutableEventProcessorConfig;
import com.garletia.analytics.limiter.processor.ImmutableEventProcessorFactory;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.configuration2.Configuration;

/**
 * A {@link DefaultEventProcessorBuilder} is used to construct an instance of an {@link EventProcessor}
 * for handling {@link UserEvent}s.
 */
public class DefaultEventProcessorBuilder {

    /**
     * Starts with the config's defaults (max output 100, container size 1000) and no strategy, so
     * a strategy must be set before building.
     */
    private EventProcessorConfigImpl config = new EventProcessorConfigImpl();
    /**
     * Filled only by the add methods; configure merges the config's sets into these and then
     * installs these in place of the config's sets.
     */
    private HashSet<NamePath> retainingDims = new HashSet<>();
    private HashSet<NamePath> collapsibleDims = new HashSet<>();
    private HashSet<NamePath> longMetricDims = new HashSet<>();
    private HashSet<NamePath> doubleMetricDims = new HashSet<>();


    /**
     * Runs setConfiguration on the config, which rebuilds all four config dimension sets, so
     * set...Dimensions calls made earlier are lost; add calls are not, as their paths live in the
     * builder's sets.
     */
    public DefaultEventProcessorBuilder setProperties(Properties properties) {
        this.config.setProperties(properties);
        return this;
    }

    /**
     * Add one or more dimensions to the set of identified dimensions which may be collapsed if necessary
     * @param namePaths the dimensions to add
     * @return builder object
     */
    public DefaultEventProcessorBuilder addCollapsibleDimension(NamePath...namePaths){
        // The HashSet drops duplicate paths; these stay apart from the config until configure
        // merges them.
        for(NamePath namePath : namePaths){
            this.collapsibleDims.add(namePath);
        }
        return this;
    }

    /**
     *  Add one or more dimensions to the set of identified dimensions that will always be retained and not collapsed
     * @param namePaths the dimensions to add
     * @return builder object
     */
    public DefaultEventProcessorBuilder addRetainingDimension(NamePath...namePaths){
        for(NamePath namePath : namePaths){
            this.retainingDims.add(namePath);
        }
        return this;
    }

    public DefaultEventProcessorBuilder addLongMetric(NamePath...namePaths){
        for(NamePath namePath : namePaths){
            this.longMetricDims.add(namePath);
        }
        return this;
    }

    public DefaultEventProcessorBuilder addDoubleMetric(NamePath...namePaths){
        for(NamePath namePath : namePaths){
            this.doubleMetricDims.add(namePath);
        }
        return this;
    }

    public DefaultEventProcessorBuilder setConfiguration(Configuration config) {
        this.config.setConfiguration(config);
        return this;
    }

    public DefaultEventProcessorBuilder setStrategy(StrategyType strategy) {
        this.config.setStrategy(strategy);
        return this;
    }

    /**
     * Zero passes here but configure later rejects it, as it requires a positive value.
     */
    public DefaultEventProcessorBuilder setMaxOutput(int maxOutput) {
        this.config.setMaxOutput(maxOutput);
        return this;
    }

    public DefaultEventProcessorBuilder setSamplingSize(int samplingSize) {
        this.config.setSamplingSize(samplingSize);
        return this;
    }

    /**
     * Must be at least the max output at build time; 50 against the default max output of 100
     * makes configure throw.
     */
    public DefaultEventProcessorBuilder setContainerSize(int containerSize) {
        this.config.setContainerSize(containerSize);
        return this;
    }

    public DefaultEventProcessorBuilder setDistributionBound(double distributionBound){
        this.config.setDistributionBound(distributionBound);
        return this;
    }

    /**
     * Replaces the config's collapsible set outright; paths from addCollapsibleDimension are kept
     * apart and unioned in configure.
     */
    public DefaultEventProcessorBuilder setCollaspeableDimensions(Set<NamePath> collaspeableDimensions){
        this.config.setCollapsibleDimensions(collaspeableDimensions);
        return this;
    }

    public DefaultEventProcessorBuilder setRetainingDimensions(Set<NamePath> retainingDimensions) {
        this.config.setRetainingDimensions(retainingDimensions);
        return this;
    }
    public DefaultEventProcessorBuilder setLongMetricDimensions(Set<NamePath> metricDimensions) {
        this.config.setLongMetricDimensions(metricDimensions);
        return this;
    }
    public DefaultEventProcessorBuilder setDoubleMetricDimensions(Set<NamePath> metricDimensions) {
        this.config.setDoubleMetricDimensions(metricDimensions);
        return this;
    }

    /**
     * Each call re-runs configure and passes this same config object to the new processor.
     */
    public EventProcessor build() {
        configure();
        return new EventProcessorImpl(config);
    }

    public EventProcessor.Factory buildFactory() {
        configure();
        // The dimension getters return freshly sorted arrays, so later changes to the builder's
        // sets do not reach this immutable config.
        ImmutableEventProcessorConfig immutableConfig = new ImmutableEventProcessorConfig(config.getMaxOutput(),
                config.getSamplingSize(), config.getContainerSize(), config.getDistributionBound(), config.getStrategy(),
                config.getRetainingDims(), config.getCollapsibleDims(), config.getLongMetricDims(), config.getDoubleMetricDims());
        return new ImmutableEventProcessorFactory(immutableConfig);
    }

    /**
     * Checks max output, then strategy, then container size; the first failing rule throws
     * IllegalArgumentException before any set is merged.
     */
    private void configure() {
        if (config.getMaxOutput() <= 0) {
            throw new IllegalArgumentException("Must set the output size to be > 0");
        }

        if (config.getStrategy() == null) {
            throw new IllegalArgumentException("Must specify a limiter strategy.");
        }
        // Equal sizes pass: max output 100 with container size 100 is accepted, 99 is not. A zero
        // or negative size read from a Configuration also fails here.
        if (config.getContainerSize() == 0 || config.getContainerSize() < config.getMaxOutput()) {
            throw new IllegalArgumentException("Sampling size (" + config.getContainerSize() + ") must be > output size (" + config.getMaxOutput() + ")");
        } else {
            // merge dimensions already held by the config into the builder's sets
            if (config.getCollapsibleDimensions() != null && config.getCollapsibleDimensions().isEmpty() == false) {
                for (NamePath p : config.getCollapsibleDimensions()) {
                    collapsibleDims.add(p);
                }
            }
            if (config.getRetainingDimensions() != null && config.getRetainingDimensions().isEmpty() == false) {
                for (NamePath p : config.getRetainingDimensions()) {
                    retainingDims.add(p);
                }
            }

            if (config.getLongMetricDimensions() != null && config.getLongMetricDimensions().isEmpty() == false) {
                for (NamePath p : config.getLongMetricDimensions()) {
                    longMetricDims.add(p);
                }
            }

            if (config.getDoubleMetricDimensions() != null && config.getDoubleMetricDimensions().isEmpty() == false) {
                for (NamePath p : config.getDoubleMetricDimensions()) {
                    doubleMetricDims.add(p);
                }
            }

            // From here the config holds the builder's own set objects, so a later add call on the
            // builder changes the config's sets directly.
            config.setCollapsibleDimensions(collapsibleDims);
            config.setRetainingDimensions(retainingDims);
            config.setLongMetricDimensions(longMetricDims);
            config.setDoubleMetricDimensions(doubleMetricDims);

        }
    }
}
