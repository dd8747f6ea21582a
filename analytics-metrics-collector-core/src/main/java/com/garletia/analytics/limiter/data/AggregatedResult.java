package com.garletia.analytics.limiter.data;

import com.garletia.analytics.limiter.EventAggregate;
import com.garletia.analytics.limiter.EventLimiterResult;
import com.garletia.analytics.limiter.NamePath;

import java.util.List;

/**
 * The rows a strategy kept for one group of events, each an aggregate of events.
 */
public class AggregatedResult implements EventLimiterResult {

    private final boolean limited;
    private final EventAggregate[] aggregates;

    /**
     * The retaining dimensions are the same for every row of the group; the rows' sample events
     * carry their values.
     */
    public AggregatedResult(boolean limited, List<UserEventAggregate> aggregates, NamePath[] retainingDimensions) {
        this.limited = limited;
        this.aggregates = aggregates.toArray(new EventAggregate[0]);
    }

    @Override
    public EventAggregate[] getEventAggregates() {
        return aggregates;
    }

    @Override
    public boolean isAggregated() {
        return true;
    }

    @Override
    public boolean isLimited() {
        return limited;
    }
}
