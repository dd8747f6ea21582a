/*
 * Writes JVM metrics received as a list of Metric messages to the handler's output as text
 * records, then appends the operating-system records from the provider. Each incoming metric goes
 * through the JMX parser, and every record, including the operating-system ones, is built from one
 * shared tag list.
 */
package com.garletia.analytics.collector.agent;

import com.garletia.agent.domain.monitoring.Metric;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.analytics.collector.config.DeploymentType;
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
public class JMXMetricHandler extends AbstractMessageHandler implements InternalMessageHandler<ArrayList<Metric>> {

    private static final Logger LOGGER = LogManager.getLogger(JMXMetricHandler.class);

    @Inject
    private JMXMetricParser jmxParser;

    @Inject
    private JMXOperatingSystemMetricProvider metricProvider;

    @Override
    public boolean handle(ArrayList<Metric> message) {
        // Returns false and writes nothing when the handler is disabled or the message is null;
        // otherwise returns true even if some metrics fail to parse.
        if (isEnabled() && null != message) {
            List<Tuple<String, String>> tags = createBaseTags();
            // The app_id tag is added only for CLOUDHUB or RTF deployments and only when
            // overrideAppId(null) yields a non-null id.
            if (configuration.getDeploymentType() == DeploymentType.CLOUDHUB || configuration.getDeploymentType() == DeploymentType.RTF) {
                String appId = configuration.overrideAppId(null);
                if (null != appId) {
                    tags.add(Tuple.tuple("app_id", appId));
                }
            }
            for (Metric metric : message) {
                parseAndWrite(metric, tags);
            }
            for (MetricRecord metric : metricProvider.getMetrics(tags)) {
                output.write(metric.toString());
            }
            return true;
        }
        return false;
    }


    private void parseAndWrite(Metric metric, List<Tuple<String, String>> tags) {
        Number value = metric.getValue();
        String name = metric.getName();
        // A parse failure is logged and skipped so the rest of the batch is still written; a null
        // record is skipped without logging.
        try {
            MetricRecord record = jmxParser.parse(name, value, tags);
            if (null != record) {
                output.write(record.toString());
            }
        } catch (Exception e) {
            LOGGER.error(String.format("Unable to parse metric string '%s'", name), e);
        }
    }
}
