package com.garletia.analytics.collector.metrics;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventProducer;
import com.garletia.analytics.collector.pipeline.Fact;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * This class generates JSON metrics batches and their metadata.
 * <p>
 * JSON batch generation contains three steps:
 * <ul>
 *     <li>
 *         {@code #startBatch} should be called to create an output stream (ByteArrayOutputStream in our case) and write JSON
 *         part representing the batch header (format, time, type and commons).
 *     </li>
 *     <li>
 *         Loop by all events that should be included in the batch and call {@code #putEvent} for each of them to write
 *         event JSON into the batch.
 *     </li>
 *     <li>
 *         Call {@code #generateJson} to stop output stream and write JSON part representing metadata/additional characteristics
 *         of batch. The returned string contains the whole batch.
 *     </li>
 * </ul>
 * In addition {@code #startNextBatch} and {@code #isBatchLimitReached} methods provide supplementary technical means to
 * make batching more intuitive.
 */
public class JsonBatchGenerator {
    /**
     * Queried again on every startBatch call. Only the dimensions of the first produced event are
     * used as commons.
     */
    private final EventProducer<Fact> commonsProducer;
    private final long time;
    private final String type;
    private final ImmutableMap<String, String> commons;
    private final JsonFactory jsonFactory;
    private final BatcherSettings batcherSettings;
    /**
     * Advanced only by startNextBatch and never reset, so the first batch of a generator has id 0
     * and later batches count up from there.
     */
    private int currentBatchId = 0;
    private int numEvents = 0;
    /**
     * These flags are ORed over the events put since the last generateJson, which resets them.
     */
    private boolean aggregated = false;
    private boolean limited = false;
    @Nullable
    private ByteArrayOutputStream out;
    @Nullable
    private JsonGenerator jsonGenerator;

    private static final int MAX_BATCH_SIZE = 100;
    /**
     * This limit is compared with bytes already in the stream after an event is written, so a
     * batch can go past it by the last event.
     */
    private static final int MAX_JSON_SIZE = 15_000;
    private static final String FORMAT_FIELD = "format";
    private static final String TIME_FIELD = "time";
    private static final String TYPE_FIELD = "type";
    private static final String COMMONS_FIELD = "commons";
    private static final String EVENTS_FIELD = "events";
    private static final String DIMENSIONS_FIELD = "dimensions";
    private static final String FACTS_FIELD = "facts";
    private static final String METADATA_FIELD = "metadata";
    private static final String BATCH_ID_FIELD = "batch_id";
    private static final String AGGREGATED_FIELD = "aggregated";
    private static final String LIMITED_FIELD = "limited";
    private static final String PRODUCER_NAME_FIELD = "producer_name";
    private static final String PRODUCER_VERSION_FIELD = "producer_version";
    private static final String METRIC_FORMAT_VERSION = "v2";

    /**
     * Construct JsonBatchGenerator object
     *
     * @param commonsProducer Commons dimensions producer. It's used to include metric's commons in JSON output
     * @param metricEvent Any metric event that describes batch's properties.
     * @param jsonFactory Jackson JSON factory used to create JSON generator.
     * @param batcherSettings BatcherSettings object that describes custom metric custom dimensions batching settings.
     */
    public JsonBatchGenerator(EventProducer<Fact> commonsProducer, MetricEvent metricEvent, JsonFactory jsonFactory, BatcherSettings batcherSettings) {
        this.commonsProducer = commonsProducer;
        this.time = metricEvent.getTime();
        this.type = metricEvent.getType();
        this.commons = metricEvent.getCommons();
        this.jsonFactory = jsonFactory;
        this.batcherSettings = batcherSettings;
    }

    /**
     * Start generation of a new batch. Pulls the commons dimensions from commons producer. If commons are not available,
     * no events have been collected yet and there is nothing to log and there'll be no new batch.
     *
     * @return A flag that indicates that new batch is successfully started.
     */
    public boolean startBatch() throws IOException {
        // With no commons there is no batch. This returns false before out or jsonGenerator is
        // touched.
        Collection<Event<Fact>> processed = commonsProducer.produce();
        if (processed.isEmpty()) {
            return false;
        }

        Fact fact = processed.iterator().next().getValue();
        Map<String, String> combinedCommons = new HashMap<>();
        for (Map.Entry<String, String> entry : fact.getDimensionMap().entrySet()) {
            combinedCommons.put(entry.getKey(), entry.getValue());
        }
        // putAll runs after the producer's dimensions are copied, so on a key clash the event's
        // own commons win. For example, producer org_id=a with event org_id=b writes org_id=b.
        combinedCommons.putAll(commons);

        out = new ByteArrayOutputStream();
        jsonGenerator = jsonFactory.createGenerator(out, JsonEncoding.UTF8);
        jsonGenerator.writeStartObject();
        jsonGenerator.writeStringField(FORMAT_FIELD, METRIC_FORMAT_VERSION);
        jsonGenerator.writeNumberField(TIME_FIELD, time);
        jsonGenerator.writeStringField(TYPE_FIELD, type);
        jsonGenerator.writeFieldName(COMMONS_FIELD);
        jsonGenerator.writeStartObject();
        for (Map.Entry<String, String> entry : combinedCommons.entrySet()) {
            jsonGenerator.writeStringField(entry.getKey(), entry.getValue());
        }
        jsonGenerator.writeEndObject();
        jsonGenerator.writeFieldName(EVENTS_FIELD);
        // This array stays open until generateJson, and putEvent writes one object into it per
        // event.
        jsonGenerator.writeStartArray();
        // Only the event count restarts per batch; currentBatchId carries over.
        numEvents = 0;
        return true;
    }

    /**
     * Start next batch: just increment batch ID and start a batch
     */
    public void startNextBatch() throws IOException {
        ++currentBatchId;
        startBatch();
    }

    /**
     * Batching limits verification.
     *
     * @return flag that indicates that batching threshold has been reached, i.e. either batch size or batch JSON string
     * length has exceeded the limit. It's needed to finish current batch and to start the new one.
     */
    public boolean isBatchLimitReached() {
        Preconditions.checkNotNull(out, "Output stream is not available");
        // The batch is full at 100 events, or at more than 15000 bytes. For example, 40 events
        // taking 15001 bytes also close it.
        return numEvents >= MAX_BATCH_SIZE || out.size() > MAX_JSON_SIZE;
    }

    public boolean isBatchStarted() {
        return out != null;
    }

    /**
     * Finish JSON byte array generation by writing metadata and dropping generator references.
     *
     * @return String containing well-formed JSON of the whole batch
     */
    public String generateJson() throws IOException {
        Preconditions.checkNotNull(out, "Output stream is not available");
        Preconditions.checkNotNull(jsonGenerator, "JSON generator is not available");
        // The order must match startBatch: close the events array, write metadata, then end the
        // root object.
        jsonGenerator.writeEndArray();

        jsonGenerator.writeFieldName(METADATA_FIELD);
        jsonGenerator.writeStartObject();
        jsonGenerator.writeNumberField(BATCH_ID_FIELD, currentBatchId);
        jsonGenerator.writeBooleanField(AGGREGATED_FIELD, aggregated);
        jsonGenerator.writeBooleanField(LIMITED_FIELD, limited);
        // Package title and version come from the jar manifest and are null when it lacks them.
        jsonGenerator.writeStringField(PRODUCER_NAME_FIELD, getClass().getPackage().getImplementationTitle());
        jsonGenerator.writeStringField(PRODUCER_VERSION_FIELD, getClass().getPackage().getImplementationVersion());
        jsonGenerator.writeEndObject();
        // The root object is left open here. Jackson's default AUTO_CLOSE_JSON_CONTENT ends it on
        // close. close() must also run before toByteArray so buffered output reaches out.
        jsonGenerator.close();
        String jsonOutput = new String(out.toByteArray(), StandardCharsets.UTF_8);
        // Dropping both references makes isBatchStarted false and makes putEvent fail until the
        // next startBatch.
        jsonGenerator = null;
        out = null;
        aggregated = false;
        limited = false;
        return jsonOutput;
    }

    /**
     * Writes event JSON into the batch. Events may be written in two ways:
     * <ul>
     *     <li>
     *         <b>Raw mode</b> (default) - all facts are written directly as fields of each event.
     *     </li>
     *     <li>
     *         <b>Nested mode</b> - each event is written with its custom metric name, its custom dimensions and its
     *         facts nested under separate fields.
     *     </li>
     * </ul>
     *
     * @param metricEvent MetricEvent to write.
     */
    public void putEvent(MetricEvent metricEvent) throws IOException {
        Preconditions.checkNotNull(jsonGenerator, "JSON generator is not available");
        // One aggregated or limited event marks the whole batch.
        aggregated |= metricEvent.isAggregated();
        limited |= metricEvent.isLimited();

        if (batcherSettings.isNested()) {
            jsonGenerator.writeStartObject();
            String customMetricName = metricEvent.getCustomMetricName();
            // The name field is left out entirely when the event has no custom metric name.
            if (customMetricName != null) {
                jsonGenerator.writeStringField(Metrics.METRIC_NAME_TAG, customMetricName);
            }
            ImmutableMap<String, String> customDimensions = metricEvent.getCustomDimensions();
            // The dimensions object is written only when there is at least one custom dimension.
            if (!customDimensions.isEmpty()) {
                jsonGenerator.writeFieldName(DIMENSIONS_FIELD);
                jsonGenerator.writeStartObject();
                for (Map.Entry<String, String> entry : customDimensions.entrySet()) {
                    jsonGenerator.writeStringField(entry.getKey(), entry.getValue());
                }
                jsonGenerator.writeEndObject();
            }
            jsonGenerator.writeFieldName(FACTS_FIELD);
            jsonGenerator.writeStartObject();
            writeFactFields(metricEvent);
            jsonGenerator.writeEndObject();
            jsonGenerator.writeEndObject();
        } else {
            jsonGenerator.writeStartObject();
            writeFactFields(metricEvent);
            jsonGenerator.writeEndObject();
        }
        // Counts events for the size limit in isBatchLimitReached, which reads the stream's size
        // once the generator's buffer is flushed into it.
        ++numEvents;
        jsonGenerator.flush();
    }

    private void writeFactFields(MetricEvent metricEvent) throws IOException {
        Preconditions.checkNotNull(jsonGenerator, "JSON generator is not available");

        for (Map.Entry<String, Object> entry : metricEvent.getFacts().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Only Long and Double become JSON numbers. Any other value, including Integer or
            // null, is written as its String.valueOf text, so null becomes "null".
            if (value instanceof Long) {
                jsonGenerator.writeNumberField(key, (Long) value);
            } else if (value instanceof Double) {
                jsonGenerator.writeNumberField(key, (Double) value);
            } else {
                jsonGenerator.writeStringField(key, String.valueOf(value));
            }
        }
    }
}
