package com.garletia.analytics.limiter;

import javax.annotation.Nullable;

public enum StrategyType {
    ADAPTIVE_TOP_N;

    /**
     * The constant whose name equals the given one, ignoring case; null for any other name.
     */
    @Nullable
    public static StrategyType fromName(String name) {
        for (StrategyType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
