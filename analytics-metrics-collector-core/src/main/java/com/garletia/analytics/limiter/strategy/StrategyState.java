/*
 * The phases an EventLimiterStrategy reports through getState().
 */
package com.garletia.analytics.limiter.strategy;

public enum StrategyState {
    COLLECTING_SAMPLES,
    APPLYING_LIMIT,
    FINISHED_COLLECTING
}
