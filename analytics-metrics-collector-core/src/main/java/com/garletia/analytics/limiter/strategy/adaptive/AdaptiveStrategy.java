package com.garletia.analytics.limiter.strategy.adaptive;

import com.garletia.analytics.limiter.EventLimiterResult;
import com.garletia.analytics.limiter.EventProcessorConfig;
import com.garletia.analytics.limiter.NamePath;
import com.garletia.analytics.limiter.StrategyType;
import com.garletia.analytics.limiter.UserEvent;
import com.garletia.analytics.limiter.data.AggregatedResult;
import com.garletia.analytics.limiter.data.OtherValue;
import com.garletia.analytics.limiter.data.UserEventAggregate;
import com.garletia.analytics.limiter.data.ValueVector;
import com.garletia.analytics.limiter.strategy.AbstractAggregationStrategy;
import com.garletia.analytics.limiter.strategy.EventLimiterStrategy;
import com.garletia.analytics.limiter.strategy.StrategyState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdaptiveStrategy extends AbstractAggregationStrategy implements EventLimiterStrategy {

    private static final Log logger = LogFactory.getLog(AdaptiveStrategy.class);
    // shares of all events that decide which dimension values are kept
    private double lowerBound = 0.01;
    private double upperBound = 0.15;
    // maps the dimensions values (vector of all values of collapsible dimensions) to respective Aggregated Event
    // each Aggregated Event is unique for a set / vector of dimension values
    private Map<ValueVector, UserEventAggregate> topEventAggregateByValue;
    /**
     * Maps each collapsible dimension to the set of its values kept by sampling.
     */
    private Map<NamePath, Set<Object>> topDimensionValueMap;

    public AdaptiveStrategy(EventProcessorConfig config) {
        super(config);
    }

    @Override
    public StrategyType getType() {
        return StrategyType.ADAPTIVE_TOP_N;
    }

    @Override
    public void begin() {
        super.begin();
        this.currentState = StrategyState.COLLECTING_SAMPLES;
        this.topEventAggregateByValue = new HashMap<ValueVector, UserEventAggregate>();
        this.eventAggregateByValue = new HashMap<ValueVector, UserEventAggregate>();
    }

    /**
     * Cycles through the events and keeps track of how many of the events have the same dimension values. The events are initially
     * stored in a map
     */
    @Override
    public void append(UserEvent event) {
        // Events are ignored before begin() has set a state, or once collecting has finished.
        if (currentState == null || currentState == StrategyState.FINISHED_COLLECTING) {
            logger.info("Cannot add more events. Strategy is in end() state.");
            return;
        }

        // Counts every accepted event; this total is the denominator for all the shares computed
        // in sampleCollapsableDimensions().
        numEvents++;    // add to total number of events

        // get the value vector with the "collapse" aggregation applied right on every collapsible dimension's value
        ValueVector v = this.getCollapsibleValues(event);
        UserEventAggregate e = eventAggregateByValue.get(v);

        // if either it's a new event avg in the beginning stage - collecting samples. Or if we are applying limits and this event has no matching
        // coll dim's values dimension value, then we want to accept it and classify it using the sampled dimensions.
        if (e == null && currentState == StrategyState.COLLECTING_SAMPLES) {
            // so we can safely put this event
            e = new UserEventAggregate(event, v, config.getCollapsibleDims(), config.getLongMetricDims(), config.getDoubleMetricDims());
            e.addEvent(event);
            eventAggregateByValue.put(v, e);
        // some event with already known sample dimensions
        } else if (e == null && currentState == StrategyState.APPLYING_LIMIT){
            // we are applying the adaptive magic.
            // various dimensions fit into the top range events. We should now try classifying this event based on matches with the top dimensions
            v =  getSampledValueVector(event);
            e = topEventAggregateByValue.get(v);
            if (e == null) {
                e = new UserEventAggregate(event, v, config.getCollapsibleDims(),
                        config.getLongMetricDims(), config.getDoubleMetricDims());
                e.addEvent(event);
                topEventAggregateByValue.put(v, e);
            } else {
                e.addEvent(event);
            }
        // some event with all collapsible dimensions known already in the original map
        } else if (e != null) {
                // the value vector is exactly the same. Dimension values are the same. So just increment the number of these
                // events by 1.
                e.addEvent(event);
        }

    }



    @Override
    public void learn() {
        // The kept values must be chosen before the buckets are built, because
        // getSampledValueVector reads topDimensionValueMap.
        sampleCollapsableDimensions();
        createSampledEventBucket();
        currentState = StrategyState.APPLYING_LIMIT;
    }

    private void sampleCollapsableDimensions() {
        // first lets get the possible dimension values ing a form of map
        Map<NamePath, Map<Object, Integer>> dimValMap = getCollapsedDimensionValuesMap();
        // Insertion order keeps the dimensions in the order of the collapsible dimensions, the
        // order of the vectors that getSampledValueVector builds from this map.
        this.topDimensionValueMap = new LinkedHashMap<NamePath, Set<Object>>();
        // evaluate each dimension and its values separately
        for (Map.Entry<NamePath, Map<Object, Integer>> dimKeyToVal : dimValMap.entrySet()) {
            // dim names
            NamePath key = dimKeyToVal.getKey();
            List<Map.Entry<Object, Integer>> sortedDimValsToCounts = new ArrayList<Entry<Object, Integer>>(dimKeyToVal.getValue().entrySet());
            // sort, so that we get most occurring events top first
            Collections.sort(sortedDimValsToCounts, new Comparator<Entry<Object, Integer>>() {

                public int compare(Entry<Object, Integer> o1, Entry<Object, Integer> o2) {
                    return o2.getValue().compareTo(o1.getValue());
                }
            });
            // Creates the set and registers it on first use; the put below stores the same set
            // again.
            Set<Object> dimValues = getDimValueSet(key);
            double topCount = 0.0;
            int startPos = 0;
            // for every dimension's value, we compare its number occurrences against the sampled total events for this key
            for (int i = 0; i < config.getSamplingSize() && sortedDimValsToCounts.size() > i; i++) {
                double dimValueCount = sortedDimValsToCounts.get(i).getValue();
                // increase number of top events by this value's count
                topCount += dimValueCount;

                // A value whose own share is above upperBound is kept at once, and startPos moves
                // past it so the range scan below starts after it; 40 of 200 events (0.2)
                // qualifies.
                if ((dimValueCount / numEvents) > this.upperBound) {
                    startPos = i+1;
                    // insert right away this important event
                    dimValues.add(sortedDimValsToCounts.get(i).getKey());
                }

                // Once the cumulative share of the top values passes the distribution bound, every
                // value from startPos to i with a share above lowerBound is kept. Because topCount
                // only grows, this check repeats on every later i, and the set drops duplicates.
                // For example, with counts 50, 30 and 20 out of 200 and a bound of 0.45, 50 is
                // kept at i=0 (0.25 > 0.15). At i=2 the sum reaches 0.5, so 30 (0.15) and 20 (0.1)
                // are kept too.
                if (topCount / numEvents > config.getDistributionBound()) { // we have reached the limit
                    for (int j = startPos; j <= i; j++) {
                        if (sortedDimValsToCounts.get(j).getValue() / numEvents > this.lowerBound) {
                            dimValues.add(sortedDimValsToCounts.get(j).getKey());
                        }
                    }
                }
            }
            // store the kept values for this dimension
            topDimensionValueMap.put(key,dimValues);
        }
    }

    private Map<NamePath, Map<Object, Integer>> getCollapsedDimensionValuesMap() {
        Map<NamePath, Map<Object, Integer>> resultDimensionMap = new LinkedHashMap<NamePath, Map<Object, Integer>>();
        for (UserEventAggregate currEvent : eventAggregateByValue.values()) {

            NamePath[] dims = currEvent.getCollapsibleDimensions();
            Object[] vals = currEvent.getCollapsibleValues();
            for (int i = 0; i < dims.length; i++) {
                Map<Object, Integer> dimValToCount = resultDimensionMap.get(dims[i]);
                if (dimValToCount == null) {
                    dimValToCount = new HashMap<Object, Integer>();
                    resultDimensionMap.put(dims[i], dimValToCount);
                }
                Integer dimCount = dimValToCount.get(vals[i]);
                if (dimCount == null)
                    dimCount = 0;
                // Each aggregate adds its whole event count, so a value's total is the number of
                // events that carry it.
                dimCount += currEvent.getEventCount();
                dimValToCount.put(vals[i], dimCount);
            }
        }

        return resultDimensionMap;
    }

    /**
     * In this method we are trying to locate all the events similar to each newly create event value vector.
     */
    private void createSampledEventBucket() {
        UserEventAggregate topSampledEvent;
        this.topEventAggregateByValue = new HashMap<ValueVector, UserEventAggregate>();
        // Only creates one bucket per distinct sampled vector; the events themselves are merged
        // into the buckets in getResults().
        for (Entry<ValueVector, UserEventAggregate> entry : this.eventAggregateByValue.entrySet()) {
            // create the new vector that matches
            ValueVector v = getSampledValueVector(entry.getValue().getSampleEvent());
            // attempt to find this vector in our new "sampled" bucket
            topSampledEvent = topEventAggregateByValue.get(v);
            if (topSampledEvent == null) {
                topSampledEvent = new UserEventAggregate(entry.getValue().getSampleEvent(), v, config.getCollapsibleDims(), config.getLongMetricDims(), config.getDoubleMetricDims());
                topEventAggregateByValue.put(v, topSampledEvent);
            }
        }
    }

    /**
     * Requires learn() to have filled topDimensionValueMap. Any value missing from a dimension's
     * kept set, including null, becomes OTHER.
     */
    protected ValueVector getSampledValueVector(UserEvent inputEvent) {

        Object[] collapsedDimVals = new Object[config.getCollapsibleDims().length];
        // need to get back to the right collapsable dim and see if there's a match between our sampled dims + their sampled values + the values in the current event
        int index = 0;
        for (Entry<NamePath, Set<Object>> dimToDimVal : this.topDimensionValueMap.entrySet()) {
            Object dimValue = inputEvent.getDimensionValue(dimToDimVal.getKey());
            if (!dimToDimVal.getValue().contains(dimValue)) {
                collapsedDimVals[index] = OtherValue.OTHER;
            } else {
                collapsedDimVals[index] = dimValue;
            }
            index++;
        }
        return new ValueVector(collapsedDimVals);
    }

    private Set<Object> getDimValueSet(NamePath collapsableDimension) {
        Set<Object> returnSet = topDimensionValueMap.get(collapsableDimension);
        if (returnSet == null) {
            returnSet = new HashSet<Object>();
            topDimensionValueMap.put(collapsableDimension, returnSet);
        }
        return returnSet;
    }

    @Override
    public void end() {
        // Learning runs at most once, so results are available even if learn() was never called.
        if (currentState != StrategyState.APPLYING_LIMIT) {
            learn();
        }
    }

    @Override
    public EventLimiterResult getResults() {
        // all events with known sample dims should get replaced by sample dim events
        // until the sum of sample events reaches the expected N
        int i = 0;
        boolean applyingLimit = false; // we start with the assumption that limit is not really applied, did not get that far with # of events; if any land on OTHER before the end of stream, we announce that limit was true
        // Records the number of distinct vectors before any are removed below.
        numSamples = eventAggregateByValue.size();

        List<UserEventAggregate> result = new ArrayList<UserEventAggregate>();
        Set<ValueVector> toRemove = new HashSet<ValueVector>();
        int topN = config.getMaxOutput();
        // first apply events with known sampled dims against the original map. If none of the dimensions got other - they should be safe to add to the result right away

        for (Entry<ValueVector, UserEventAggregate> e : this.topEventAggregateByValue.entrySet()) {
            if (!e.getValue().getValueVector().hasOtherValue()) {
                UserEventAggregate val = eventAggregateByValue.remove(e.getKey());
                result.add(val!=null ? val : e.getValue());
                toRemove.add(e.getKey());
            }
        }

        // Removal happens after the loop, because removing entries while iterating the entrySet
        // would throw ConcurrentModificationException.
        for (ValueVector v : toRemove) {
            this.topEventAggregateByValue.remove(v);
        }
        // now lets order the rest of events by the event count. Therein we have to change their tuple values to apply OTHER on those collapsible that have "other" marked
        List<Map.Entry<ValueVector, UserEventAggregate>>  topNList  = getSortedEventList();

        // Fills up to maxOutput with the most frequent remaining vectors; result can already
        // exceed topN after the exact-match step.
        while (i < topNList.size() && result.size() < topN) {
            result.add(topNList.get(i).getValue());
            i++;
        }
        // now lets apply the tail of the list to the "top" key tuple of as "OTHER" items to the sample dims map.
        for (; i < topNList.size(); i++) {
            Map.Entry<ValueVector, UserEventAggregate> e = topNList.get(i);
            ValueVector v = getSampledValueVector(e.getValue().getSampleEvent());
             // derive the sampled dim's values for this event aggregated value
            UserEventAggregate ue = topEventAggregateByValue.get(v); // check against the sampled bucket
            // merge this aggregate value with the sampled one
            if (ue != null)
                ue.mergeAggregate(e.getValue());
        }
        // now lets see how much we  got on "other" in the fair match case 
        for (Entry<ValueVector, UserEventAggregate> e : topEventAggregateByValue.entrySet()) {
                // we are using the entire map to prevent merging events that have no match
                UserEventAggregate fullVals = eventAggregateByValue.get(e.getKey());
                // Only non-empty buckets whose key is absent from the original map are emitted,
                // and each one marks the result as limited.
                if (fullVals == null && e.getValue().getEventCount()!=0) { // there's such a non-empty event
                    applyingLimit = true;
                    result.add(e.getValue());
                }
        }
        return new AggregatedResult(applyingLimit,result,retainingDimensions);
    }

    @Override
    public String getLearningInfo() {
        return null;
    }

    @Override
    public String getSamplingInfo() {
        return null;
    }

    @Override
    public String getOtherInfo() {
        return getOtherValueVector().toString();
    }
}
