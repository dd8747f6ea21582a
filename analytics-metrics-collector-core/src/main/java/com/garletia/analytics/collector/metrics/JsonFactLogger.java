package com.garletia.analytics.collector.metrics;

import com.fasterxml.jackson.core.JsonFactory;
import com.google.common.collect.ImmutableMap;
import com.garletia.analytics.collector.log.LogWriter;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventConsumer;
import com.garletia.analytics.collector.pipeline.EventProducer;
import com.garletia.analytics.collector.pipeline.Fact;
import com.garletia.analytics.collector.pipeline.FactMeta;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableLong;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * JSON logger. Converts facts to commons dimensions + event dimensions + event metrics and writes them as JSON
 * batches to the output via {@link JsonBatchGenerator}.
 * <p>
 * Incoming facts are grouped by their commons dimensions; each group has its own batch generator. Batches are
 * written when their size limit is reached and periodically every collection interval.
 * <p>
 * Nested batching mode is enabled per metric type via the {@code batcherSettingsMap} field. In this mode all
 * non-commons dimensions are kept as custom dimensions of the event and the facts are nested under the event,
 * while in default mode only retaining and collapsible dimensions of the fact meta are kept.
 */
public class JsonFactLogger implements EventConsumer<Fact> {
    private static final Logger LOGGER = LogManager.getLogger(JsonFactLogger.class);

    private final FactMeta factMeta;
    private final EventProducer<Fact> commonsProducer;
    private final long collectionInterval;
    private final LogWriter output;
    private final ImmutableMap<String, BatcherSettings> batcherSettingsMap;
    private final JsonFactory jsonFactory;
    @Nullable
    private Future<?> scheduledTask;

    @GuardedBy("metricBatcherLock")
    private final Map<ImmutableMap<String, String>, JsonBatchGenerator> generatorMap = new HashMap<>();
    @GuardedBy("metricBatcherLock")
    private final Map<ImmutableMap<String, String>, MutableBoolean> needStartBatchMap = new HashMap<>();
    @GuardedBy("metricBatcherLock")
    private final Map<ImmutableMap<String, String>, MutableLong> lastBatchTimeMap = new HashMap<>();

    /**
     * Guards the maps and every generator in them, which are not thread-safe themselves. consume
     * and the scheduled flush both take it.
     */
    private final Object metricBatcherLock = new Object();

    /**
     * Constructs JSON logger with a default JSON factory.
     *
     * @param factMeta Fact meta for which JSON events are structured.
     * @param commonsProducer used to produce commons with event.
     * @param executor Scheduled executor service in which periodic logging tasks will be run.
     * @param collectionInterval Interval in which output is flushed.
     * @param output Output the JSON batches are written to.
     * @param batcherSettingsMap map that contains batching settings per metric type
     */
    public JsonFactLogger(FactMeta factMeta,
                   EventProducer<Fact> commonsProducer,
                   ScheduledExecutorService executor,
                   long collectionInterval,
                   LogWriter output,
                   ImmutableMap<String, BatcherSettings> batcherSettingsMap) {
        this(factMeta, commonsProducer, executor, collectionInterval, output, new JsonFactory(), batcherSettingsMap);
    }

    /**
     * Constructs JSON logger with JSON factory used.
     *
     * @param factMeta Fact meta for which JSON events are structured.
     * @param commonsProducer used to produce commons with event.
     * @param executor Scheduled executor service in which periodic logging tasks will be run.
     * @param collectionInterval Interval in which output is flushed.
     * @param output Output the JSON batches are written to.
     * @param jsonFactory JsonFactory for JSON generation
     * @param batcherSettingsMap map that contains batching settings per metric type
     */
    public JsonFactLogger(FactMeta factMeta,
                   EventProducer<Fact> commonsProducer,
                   ScheduledExecutorService executor,
                   long collectionInterval,
                   LogWriter output,
                   JsonFactory jsonFactory,
                   ImmutableMap<String, BatcherSettings> batcherSettingsMap) {
        this.factMeta = factMeta;
        this.commonsProducer = commonsProducer;
        this.collectionInterval = collectionInterval;
        this.output = output;
        this.batcherSettingsMap = batcherSettingsMap;
        this.jsonFactory = jsonFactory;
        // The first flush comes one interval after construction, then every interval in
        // milliseconds, on an executor thread.
        scheduledTask = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                writeBatcher();
            }
        }, collectionInterval, collectionInterval, TimeUnit.MILLISECONDS);
    }

    @Override
    public void consume(Event<Fact> event) {
        // Conversion runs outside the lock. Events without facts are dropped before any generator
        // or map entry exists for them.
        MetricEvent metricEvent = MetricEventUtils.convert(factMeta, event, batcherSettingsMap);
        if (metricEvent.getFacts().isEmpty()) {
            return;
        }

        synchronized (metricBatcherLock) {
            try {
                ImmutableMap<String, String> commons = metricEvent.getCommons();
                JsonBatchGenerator generator = generatorMap.get(commons);
                MutableBoolean needStartBatch = needStartBatchMap.get(commons);
                if (needStartBatch == null) {
                    needStartBatch = new MutableBoolean(true);
                    needStartBatchMap.put(commons, needStartBatch);
                }
                MutableLong lastBatchTime = lastBatchTimeMap.get(commons);
                if (lastBatchTime == null) {
                    lastBatchTime = new MutableLong(0L);
                    lastBatchTimeMap.put(commons, lastBatchTime);
                }
                // A new generator is made when none exists, or when the last batch was flushed and
                // at least collectionInterval has passed since the current generator was created.
                // For example, interval 60000, last time 1000, event at 61000 gives a new one. A
                // new generator takes this event's time and type and restarts the batch id at 0.
                if (generator == null || (needStartBatch.isTrue() && (metricEvent.getTime() - lastBatchTime.longValue()) >= collectionInterval)) {
                    BatcherSettings batcherSettings = batcherSettingsMap.get(metricEvent.getType());
                    if (batcherSettings == null) {
                        // Metric types without settings use raw mode and no configured commons.
                        batcherSettings = new BatcherSettings(false, Collections.emptySet());
                    }
                    generator = new JsonBatchGenerator(commonsProducer, metricEvent, jsonFactory, batcherSettings);
                    // Attempt to start a batch. Then check commons presence and forget current event.
                    if (!generator.startBatch()) {
                        // The event is lost. Nothing is stored and lastBatchTime is unchanged, so
                        // the next event tries again.
                        return;
                    }
                    lastBatchTime.setValue(metricEvent.getTime());
                    needStartBatch.setFalse();
                    generatorMap.put(commons, generator);
                }
                // After a flush within the interval, the same generator reopens with the same
                // header and the next batch id.
                if (needStartBatch.isTrue()) {
                    generator.startNextBatch();
                    needStartBatch.setFalse();
                }
                generator.putEvent(metricEvent);
                // The limit is checked after the put, so the event that crosses it is in the
                // written batch. The next batch opens with the next event.
                if (generator.isBatchLimitReached()) {
                    output.write(generator.generateJson());
                    needStartBatch.setTrue();
                }
            } catch (Exception e) {
                LOGGER.error("Failed to process event", e);
            }
        }
    }

    public void writeBatcher() {
        synchronized (metricBatcherLock) {
            for (Map.Entry<ImmutableMap<String, String>, JsonBatchGenerator> entry : generatorMap.entrySet()) {
                ImmutableMap<String, String> commons = entry.getKey();
                JsonBatchGenerator generator = entry.getValue();
                // Generators with no open batch are skipped.
                if (generator.isBatchStarted()) {
                    try {
                        output.write(generator.generateJson());
                        // Tells consume to open the next batch for these commons on their next
                        // event.
                        needStartBatchMap.put(commons, new MutableBoolean(true));
                    } catch (Exception e) {
                        LOGGER.error("Failed to write JSON batch", e);
                    }
                }
            }
        }
    }

    public void stop() {
        synchronized (metricBatcherLock) {
            // Flushes under the lock before cancelling. The monitor is reentrant, so
            // writeBatcher's own synchronized block does not deadlock.
            writeBatcher();
            if (scheduledTask != null) {
                scheduledTask.cancel(false);
                scheduledTask = null;
            }
        }
    }
}
