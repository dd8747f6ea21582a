/*
 * Turns each batch of JVM metrics into facts and feeds them to a lazily built JSON fact logger.
 * handle builds one tag list from the environment and passes every metric to the parser. For each
 * parsed record it writes any operating-system facts derived from its values, then the JVM fact
 * itself. Last, it writes the facts the OS metric provider supplies for the same tags. The logger
 * is created on first use and then shared by all calls, so the configuration and the inherited
 * writers must be ready before the first batch arrives.
 */
package com.garletia.analytics.collector.agent;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;
import com.garletia.agent.domain.monitoring.Metric;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.analytics.collector.config.DeploymentType;
import com.garletia.analytics.collector.log.MetricRecord;
import com.garletia.analytics.collector.metrics.EnvironmentProvider;
import com.garletia.analytics.collector.metrics.JsonFactLogger;
import com.garletia.analytics.collector.metrics.Metrics;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.Fact;
import com.garletia.analytics.collector.util.Tuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static java.lang.String.format;

@Named("mule.agent.dias.jvm")
@Singleton
public class JMXMetricHandler extends AbstractMessageHandler implements InternalMessageHandler<ArrayList<Metric>> {

    private static final Logger LOGGER = LogManager.getLogger(JMXMetricHandler.class);
    /**
     * Fact name for the records from the OS metric provider and for the records generateOsMetric
     * derives.
     */
    private final static String OPERATING_SYSTEM_METRIC_NAME = "operatingsystem";

    @Inject
    private JMXMetricParser jmxParser;
    @Inject
    private JMXOperatingSystemMetricProvider metricProvider;

    /**
     * Maps a parsed JVM value key to the key its copy carries in an operatingsystem record; only
     * keys listed here produce such a copy.
     */
    private final static ImmutableMap<String, String> JVM_TO_OS_METRIC_CONVERSION_MAP = ImmutableMap.<String, String>builder()
            .put("available_processors", "available_processors")
            .put("load_average", "system_load_average")
            .put("cpu", "process_cpu_load")
            .put("total_physical_memory_size", "total_physical_memory_size")
            .build();

    /**
     * Guava memoize builds the logger on the first get and returns that same instance afterwards,
     * so the deployment-type check and settings read here are fixed at first use.
     */
    private final Supplier<JsonFactLogger> jsonFactLoggerSupplier = Suppliers.memoize(new Supplier<JsonFactLogger>() {
        @Override
        public JsonFactLogger get() {
            // RTF deployments write through output; every other deployment type writes through
            // v2LogWriter.
            return new JsonFactLogger(Metrics.SYSTEM_METRIC, new EnvironmentProvider(configuration, configuration.overrideAppId(null)),
                    configuration.getScheduledExecutorService().get(),
                    configuration.getAggregationTimeInterval(),
                    configuration.getDeploymentType() == DeploymentType.RTF ? output : v2LogWriter,
                    Metrics.BATCHER_SETTINGS_MAP
            );
        }
    });

    @Override
    public boolean handle(ArrayList<Metric> message) {
        // A null batch or a disabled handler writes nothing and returns false; otherwise the batch
        // is processed and true is returned.
        if (isEnabled() && message != null) {
            // Tags are computed once and shared by every record of this batch, including the OS
            // provider's records.
            List<Tuple<String, String>> tags = createSystemMetricTags();
            for (Metric metric : message) {
                parseAndWrite(metric, tags);
            }
            for (MetricRecord record : metricProvider.getMetrics(tags)) {
                jsonFactLoggerSupplier.get().consume(new Event<>(Fact.convert(record, OPERATING_SYSTEM_METRIC_NAME)));
            }
            return true;
        }
        return false;
    }

    private void parseAndWrite(Metric metric, List<Tuple<String, String>> tags) {
        Number value = metric.getValue();
        String name = metric.getName();
        // Failures are caught per metric, so an unparsable name is logged and the remaining
        // metrics of the batch are still written.
        try {
            MetricRecord record = jmxParser.parse(name, value, tags);
            // The parser returns null for names it skips or cannot split; such metrics produce no
            // fact.
            if (null != record) {
                List<MetricRecord> osRecords = generateOsMetric(record);
                for(MetricRecord osRecord : osRecords) {
                    jsonFactLoggerSupplier.get().consume(new Event<>(Fact.convert(osRecord, osRecord.getName())));
                }

                jsonFactLoggerSupplier.get().consume(new Event<>(Fact.convert(record, record.getName())));
            }
        } catch (Exception e) {
            LOGGER.error(format("Unable to parse metric string '%s'", name), e);
        }
    }

    private List<MetricRecord> generateOsMetric(MetricRecord record) {
        List<Tuple<String, String>> tags = record.getTags();
        List<Tuple<String, String>> values = record.getValues();
        List<MetricRecord> result = new ArrayList<>();
        // Each matching value yields its own single-value record with the source record's tags.
        // For example, a value pair with key cpu and value 0.3 becomes an operatingsystem record
        // holding process_cpu_load = 0.3. Values whose keys are not in the map add nothing here.
        for (Tuple<String, String> pair : values) {
            String key = JVM_TO_OS_METRIC_CONVERSION_MAP.get(pair.first());
            if (key != null) {
                result.add(MetricRecord.create(OPERATING_SYSTEM_METRIC_NAME, tags, Collections.singletonList(Tuple.tuple(key, pair.second()))));
            }
        }
        return result;
    }

    private List<Tuple<String, String>> createSystemMetricTags() {
        // Needs produce to return at least one event; only the first event's dimension map becomes
        // tags, in that map's iteration order.
        EnvironmentProvider commonTagProducer = new EnvironmentProvider(configuration, configuration.overrideAppId(null));
        List<Event<Fact>> events = new ArrayList<>(commonTagProducer.produce());
        List<Tuple<String, String>> result = new ArrayList<>();
        for (Map.Entry<String, String> e : events.get(0).getValue().getDimensionMap().entrySet()) {
            result.add(Tuple.tuple(e.getKey(), e.getValue()));
        }
        return result;
    }

    /**
     * Creates the logger if no batch has been handled yet, before asking it to write its batcher.
     */
    void writeJsonBatcher() {
        jsonFactLoggerSupplier.get().writeBatcher();
    }

}
