/*
 * Buffers incoming events in an EventCollector and, on a java.util.Timer, periodically drains
 * them, adds any events from an optional producer and forwards the batch to the next step. process
 * runs on the caller's thread while draining runs on the timer thread, so the collector is used
 * from both. start schedules the task once; after stop cancels the timer, start can schedule it
 * again.
 */
package com.garletia.analytics.collector.pipeline;

import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScheduledReducer<I,O> extends Step<I,O> {
    private static final Logger LOGGER = LogManager.getLogger(AsyncProcessor.class);
    protected EventCollector<I, O> collector;
    protected EventProducer<O> optionalPostProducer;
    private long period;
    private Timer timer;

    /**
     * Process events every "period" milliseconds.
     *
     * @param period The period in milliseconds.
     */
    protected ScheduledReducer(long period) {
        // Must be positive: scheduleAtFixedRate throws IllegalArgumentException otherwise.
        this.period = period;
    }

    public ScheduledReducer(long period, EventCollector<I, O> collector) {
        this(period);
        this.collector = collector;
    }

    public ScheduledReducer(long period, EventCollector<I, O> collector, EventProducer<O> additionalProducer) {
        this(period, collector);
        this.optionalPostProducer = additionalProducer;
    }

    /**
     * Sets a producer whose events are appended to the collected events on every run.
     *
     * @param postProducer The additional producer.
     * @return this reducer.
     */
    public ScheduledReducer<I, O> setPostProducer(EventProducer<O> postProducer) {
        this.optionalPostProducer = postProducer;
        return this;
    }

    @Override
    protected void process(Event<I> event) {
        collector.add(event);
    };

    @Override protected void start(){
        // The null check makes repeated start calls schedule only one task; the first run happens
        // at once, with zero delay.
        if(timer == null){
            timer = new Timer();
            EventTask eventTask = new EventTask();
            timer.scheduleAtFixedRate(eventTask, 0, period);
        }
    }

    @Override protected void stop() {
        if (timer != null) {
            timer.cancel();
            // Clearing the field lets a later start create a fresh Timer, since a cancelled Timer
            // cannot schedule again.
            timer = null;
        }
    }

    private class EventTask extends TimerTask {

        @Override
        public void run() {
            try {
                Collection<Event<O>> aggregatedEvents = collector.collect();

                if (optionalPostProducer != null) {
                    Collection<Event<O>> additionalEvents = optionalPostProducer.produce();
                    if (additionalEvents != null) {
                        if (aggregatedEvents == null) {
                            aggregatedEvents = additionalEvents;
                        } else {
                            // Requires collect to return a modifiable collection; otherwise addAll
                            // throws, the run is logged and nothing is forwarded.
                            aggregatedEvents.addAll(additionalEvents);
                        }
                    }
                }
                if (aggregatedEvents != null && aggregatedEvents.size() > 0) {
                    for (Event<O> event : aggregatedEvents) {
                        next.process(event);
                    }
                }
            } catch (Exception e) {
                // Catching here keeps the Timer alive, because an exception escaping a TimerTask
                // ends the timer thread and cancels all later runs.
                LOGGER.error("Exception inside ScheduledAggregationStep thread", e);
            }
        }
    }
}
