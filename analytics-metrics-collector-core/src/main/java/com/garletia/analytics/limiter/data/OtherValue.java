package com.garletia.analytics.limiter.data;

/**
 * The marker a strategy puts in place of the collapsible values it folds together.
 */
public enum OtherValue {
    OTHER
}
