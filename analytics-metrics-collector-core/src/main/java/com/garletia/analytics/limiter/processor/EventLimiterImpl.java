package com.garletia.analytics.limiter.processor;

import com.garletia.analytics.limiter.EventLimiterResult;
import com.garletia.analytics.limiter.EventProcessorConfig;
import com.garletia.analytics.limiter.UserEvent;
import com.garletia.analytics.limiter.strategy.EventLimiterStrategy;
import com.garletia.analytics.limiter.strategy.StrategyState;
import com.garletia.analytics.limiter.strategy.adaptive.AdaptiveStrategy;

/**
 * Drives the configured strategy over the events of one group: the strategy collects samples
 * until it buffers containerSize distinct value vectors, then learns from them and applies its
 * limit. Each retrieval ends the strategy's cycle and begins the next.
 */
public class EventLimiterImpl implements EventLimiter {

    private final EventProcessorConfig config;
    private final EventLimiterStrategy strategy;

    public EventLimiterImpl(EventProcessorConfig config) {
        this.config = config;
        switch (config.getStrategy()) {
            case ADAPTIVE_TOP_N:
                this.strategy = new AdaptiveStrategy(config);
                break;
            default:
                throw new IllegalArgumentException("Unsupported strategy " + config.getStrategy());
        }
        strategy.begin();
    }

    @Override
    public void append(UserEvent event) {
        strategy.append(event);
        if (strategy.getState() == StrategyState.COLLECTING_SAMPLES && strategy.getBufferSize() >= config.getContainerSize()) {
            strategy.learn();
        }
    }

    @Override
    public EventLimiterResult retrieveLimiterResult() {
        strategy.end();
        EventLimiterResult result = strategy.getResults();
        strategy.begin();
        return result;
    }
}
