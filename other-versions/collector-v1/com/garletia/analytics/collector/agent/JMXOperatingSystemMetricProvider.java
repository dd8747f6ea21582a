/*
 * Reads a fixed set of numeric attributes from the platform OperatingSystem MBean and returns each
 * one as its own MetricRecord under the measure operatingsystem. Each attribute is renamed to the
 * snake_case field given in OS_METRICS, and the caller's tags are attached. A volatile enabled
 * flag turns the provider off for good after any call that yields no records or hits a JMX error.
 * After that, getMetrics returns an empty list without querying JMX.
 */
package com.garletia.analytics.collector.agent;

import com.google.common.collect.ImmutableMap;
import com.garletia.analytics.collector.log.MetricRecord;
import com.garletia.analytics.collector.util.Tuple;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JMXOperatingSystemMetricProvider implements MetricProvider {

    private static final Logger LOGGER = LogManager.getLogger(JMXMetricHandler.class);
    private static final String MEASURE = "operatingsystem";
    /**
     * Guava's ImmutableMap keeps insertion order, so records come out in this order.
     */
    final static Map<String, String> OS_METRICS = ImmutableMap.<String, String>builder()
            .put("AvailableProcessors", "available_processors")
            .put("SystemLoadAverage", "system_load_average")
            .put("CommittedVirtualMemorySize", "commited_virtual_memory_size")
            .put("TotalSwapSpaceSize", "total_swap_space_size")
            .put("FreeSwapSpaceSize", "free_swap_space_size")
            .put("ProcessCpuTime", "process_cpu_time")
            .put("FreePhysicalMemorySize", "free_physical_memory_size")
            .put("TotalPhysicalMemorySize", "total_physical_memory_size")
            .put("SystemCpuLoad", "system_cpu_load")
            .put("ProcessCpuLoad", "process_cpu_load")
            .build();


    private volatile boolean enabled = true;

    @Override
    public Collection<MetricRecord> getMetrics(List<Tuple<String, String>> tags) {

        List<MetricRecord> metrics = new ArrayList<>();

        if (enabled) {
            try {
                ObjectName operatingSystem = new ObjectName("java.lang", "type", "OperatingSystem");
                MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
                for (Map.Entry<String, String> attributeName : OS_METRICS.entrySet()) {
                    try {
                        Object attribute = mBeanServer.getAttribute(operatingSystem, attributeName.getKey());
                        // Only Number values become records, each with one field. For example,
                        // AvailableProcessors 8 becomes field available_processors with value 8
                        // under operatingsystem.
                        if (null != attribute && attribute instanceof Number) {
                            Tuple<String, String> tuple = Tuple.tuple(attributeName.getValue(), attribute.toString());
                            metrics.add(MetricRecord.create(MEASURE, tags, Collections.singletonList(tuple)));
                        }
                    } catch (AttributeNotFoundException e) {
                        // A missing attribute only skips that attribute, while the JMX failures
                        // caught below disable the provider.
                        LOGGER.debug("Attribute not found in OperatingSystem MBean: " + attributeName.getKey());
                    }
                }

                // If no attribute could be read, later calls stop querying the MBean.
                if (metrics.size() == 0) {
                    enabled = false;
                }

            } catch (MalformedObjectNameException e) {
                LOGGER.error("Invalid object name for OperatingSystem Mbean", e);
                enabled = false;
            } catch (InstanceNotFoundException e) {
                LOGGER.error("Instance not found for OperatingSystem Mbean", e);
                enabled = false;
            } catch (ReflectionException e) {
                LOGGER.error("Invalid reference for OperatingSystem Mbean", e);
                enabled = false;
            } catch (MBeanException e) {
                enabled = false;
                LOGGER.error("JMX error on access OperatingSystem Mbean", e);
            }
        }

        return metrics;
    }

}
