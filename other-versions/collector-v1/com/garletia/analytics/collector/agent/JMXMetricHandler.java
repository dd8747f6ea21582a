/*
 * Handles batches of JVM metrics from the agent. JMXMetricParser turns each metric into a
 * MetricRecord, which is written as text to the inherited output. The operating-system records
 * from JMXOperatingSystemMetricProvider follow, and all records carry the same base tags.
 */
package com.garletia.analytics.collector.agent;

import com.garletia.agent.domain.monitoring.Metric;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.analytics.collector.log.MetricRecord;
import com.garletia.analytics.collector.util.Tuple;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Named("mule.agent.dias.jvm")
@Singleton
public class JMXMetricHandler extends AbstractMessageHadler implements InternalMessageHandler<ArrayList<Metric>> {

    private static final Logger LOGGER = LogManager.getLogger(JMXMetricHandler.class);

    @Inject
    private JMXMetricParser jmxParser;

    @Inject
    private JMXOperatingSystemMetricProvider metricProvider;

    @Override
    public boolean handle(ArrayList<Metric> message) {
        
        // Returns true whenever the handler is enabled and the batch is non-null, even when there
        // is no output to write to; otherwise it returns false.
        if (isEnabled() && null != message) {
            if( null != output) {
                List<Tuple<String, String>> tags = createBaseTags();
                for (Metric metric : message) {
                        Number value = metric.getValue();
                        String name = metric.getName();
                        // Each metric is parsed on its own, so a failure is logged and skipped
                        // instead of stopping the batch. A null record, from a skipped category or
                        // an unexpected name shape, is not written.
                        try {
                            MetricRecord record = jmxParser.parse(name, value, tags);
                            if(null != record) {                        	
                                output.write(record.toString());
                            }
                        } catch (Throwable e) {
                            LOGGER.error(String.format("Unable to parse metric string '%s'", name), e);
                        }
                    }
                
                // OS metrics are appended once per batch, after the JVM ones, and reuse the same
                // tags.
                for(MetricRecord record: metricProvider.getMetrics(tags)) {
                    output.write(record.toString());
                }
            }
            return true;
        }
        
        
        
        
        return false;
    }


}
