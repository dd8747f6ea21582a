/*
 * Reads a fixed set of numeric attributes from the platform OperatingSystem MBean and turns each
 * one into its own metric record under the "operatingsystem" measure, carrying the caller's tags.
 * The public getMetrics passes the built-in attribute map to an overload, and that overload
 * fetches each attribute through tryGetAttribute, which turns a missing attribute into null. The
 * volatile enabled flag switches the provider off for good when a pass finds no numeric values or
 * throws. After that, every call returns an empty list.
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

import javax.annotation.Nullable;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides metrics read from the OperatingSystem JMX MBean.
 */
public class JMXOperatingSystemMetricProvider implements MetricProvider {
    private static final Logger LOGGER = LogManager.getLogger(JMXMetricHandler.class);
    private static final String MEASURE = "operatingsystem";

    /**
     * Keys are MBean attribute names and values are the field names written into records;
     * ImmutableMap keeps insertion order, so records come out in this order.
     */
    static final ImmutableMap<String, String> OS_METRICS = ImmutableMap.<String, String>builder()
            .put("CommittedVirtualMemorySize", "commited_virtual_memory_size")
            .put("TotalSwapSpaceSize", "total_swap_space_size")
            .put("FreeSwapSpaceSize", "free_swap_space_size")
            .put("ProcessCpuTime", "process_cpu_time")
            .put("FreePhysicalMemorySize", "free_physical_memory_size")
            .put("SystemCpuLoad", "system_cpu_load")
            .build();

    /**
     * Volatile so that a disable made on one thread is seen by the others; nothing in this class
     * sets it back to true.
     */
    volatile boolean enabled = true;

    @Override
    public Collection<MetricRecord> getMetrics(List<Tuple<String, String>> tags) {
        return getMetrics(tags, OS_METRICS);
    }

    /**
     * Package-visible so another attribute map can be supplied; each numeric attribute yields a
     * separate record holding a single tuple.
     */
    Collection<MetricRecord> getMetrics(List<Tuple<String, String>> tags, Map<String, String> osMetrics) {
        List<MetricRecord> metrics = new ArrayList<>();
        if (enabled) {
            try {
                ObjectName operatingSystem = new ObjectName("java.lang", "type", "OperatingSystem");
                MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
                for (Map.Entry<String, String> attributeName : osMetrics.entrySet()) {
                    Object attribute = tryGetAttribute(mBeanServer, operatingSystem, attributeName.getKey());
                    // Null from a missing attribute and any non-numeric value are skipped; a
                    // SystemCpuLoad of 0.25 becomes the tuple ("system_cpu_load", "0.25").
                    if (attribute instanceof Number) {
                        Tuple<String, String> tuple = Tuple.tuple(attributeName.getValue(), attribute.toString());
                        metrics.add(MetricRecord.create(MEASURE, tags, Collections.singletonList(tuple)));
                    }
                }
                // If no attribute gave a number, later calls would find none either, so polling
                // stops.
                if (metrics.isEmpty()) {
                    enabled = false;
                }
            } catch (Exception e) {
                LOGGER.error("Exception for OperatingSystem MBean", e);
                // Any failure, including building the ObjectName or other JMX errors from
                // tryGetAttribute, disables the provider; records gathered before the exception
                // are still returned.
                enabled = false;
            }
        }
        return metrics;
    }

    @Nullable
    static Object tryGetAttribute(MBeanServer mBeanServer,
            ObjectName operatingSystem,
            String key)
            throws MBeanException, InstanceNotFoundException, ReflectionException {
        // Only AttributeNotFoundException is absorbed here; the declared JMX exceptions reach the
        // caller's catch block and disable the provider.
        try {
            return mBeanServer.getAttribute(operatingSystem, key);
        } catch (AttributeNotFoundException e) {
            LOGGER.debug("Attribute not found in OperatingSystem MBean: " + key);
            return null;
        }
    }
}
