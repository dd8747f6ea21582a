package com.garletia.analytics.limiter.strategy;

import com.garletia.analytics.limiter.EventLimiterResult;
import com.garletia.analytics.limiter.EventProcessorConfig;
import com.garletia.analytics.limiter.StrategyType;
import com.garletia.analytics.limiter.UserEvent;

/**
 * Decides which events of a group become output rows. Its cycle: begin(), append() of the events,
 * learn() once the samples are taken, end(), then getResults().
 */
public interface EventLimiterStrategy {

    void configure(EventProcessorConfig config);

    boolean isLimiting();

    boolean isAggregating();

    StrategyType getType();

    void begin();

    void append(UserEvent event);

    /**
     * Chooses from the samples collected so far which values are kept.
     */
    void learn();

    void end();

    StrategyState getState();

    /**
     * The number of distinct value vectors buffered.
     */
    int getBufferSize();

    EventLimiterResult getResults();

    String getLearningInfo();

    String getSamplingInfo();

    String getOtherInfo();
}
