/*
 * Reads a fixed set of attributes from the platform OperatingSystem MBean and turns each numeric
 * one into a MetricRecord under the measure "operatingsystem". OS_METRICS maps each MBean
 * attribute name to the field name used in its record. The volatile enabled flag is state shared
 * across calls: once a call reads no numeric attribute or hits an exception, it becomes false.
 * From then on, every call returns an empty list without touching the MBean server.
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

public class JMXOperatingSystemMetricProvider implements MetricProvider {

    private static final Logger LOGGER = LogManager.getLogger(JMXMetricHandler.class);

    private static final String MEASURE = "operatingsystem";

    /**
     * Keys are the attribute names queried on the MBean; each value becomes the only field of the
     * record written for that attribute.
     */
    static final ImmutableMap<String, String> OS_METRICS = ImmutableMap.<String, String>builder()
            .put("AvailableProcessors", "available_processors")
            .put("SystemLoadAverage","system_load_average")
            .put("CommittedVirtualMemorySize","commited_virtual_memory_size")
            .put("TotalSwapSpaceSize","total_swap_space_size")
            .put("FreeSwapSpaceSize","free_swap_space_size")
            .put("ProcessCpuTime","process_cpu_time")
            .put("FreePhysicalMemorySize","free_physical_memory_size")
            .put("TotalPhysicalMemorySize","total_physical_memory_size")
            .put("SystemCpuLoad","system_cpu_load")
            .put("ProcessCpuLoad","process_cpu_load")
            .build();

    /**
     * Flag indicating whether we think/hope this metric is available on this system.
     * This starts off set to true, and will be disabled if any problem is encountered
     * during the fetch of the metric or no metric could be read. This avoids
     * repeatedly failing every time we try and fetch the metric.
     */
    volatile boolean enabled = true;

    @Override
    public Collection<MetricRecord> getMetrics(List<Tuple<String, String>> tags) {
        return getMetrics(tags, OS_METRICS);
    }

    /**
     * The public overload passes OS_METRICS; this one accepts any attribute map. Each numeric
     * attribute yields one record with one field holding the value's toString(), so
     * AvailableProcessors read as 8 gives available_processors = "8". Null or non-numeric
     * attributes are skipped.
     */
    Collection<MetricRecord> getMetrics(List<Tuple<String, String>> tags, Map<String, String> osMetrics) {
        List<MetricRecord> metrics = new ArrayList<>();
        if (enabled) {
            try {
                ObjectName operatingSystem = new ObjectName("java.lang", "type", "OperatingSystem");
                MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
                for (Map.Entry<String, String> attributeName : osMetrics.entrySet()) {
                    Object attribute = tryGetAttribute(mBeanServer, operatingSystem, attributeName.getKey());
                    if (attribute instanceof Number) {
                        Tuple<String, String> tuple = Tuple.tuple(attributeName.getValue(), attribute.toString());
                        metrics.add(MetricRecord.create(MEASURE, tags, Collections.singletonList(tuple)));
                    }
                }
                // If no attribute produced a number, the provider is switched off for all later
                // calls.
                if (metrics.isEmpty()) {
                    enabled = false;
                }
            } catch (Exception e) {
                LOGGER.error("Exception for OperatingSystem MBean", e);
                enabled = false;
            }
        }
        return metrics;
    }

    /**
     * Reads an attribute of the OperatingSystem MBean, returning null when the
     * attribute is not available.
     */
    @Nullable
    static Object tryGetAttribute(MBeanServer mBeanServer, ObjectName operatingSystem, String key)
            throws MBeanException, InstanceNotFoundException, ReflectionException {
        // Only AttributeNotFoundException becomes null here; other JMX exceptions propagate to
        // getMetrics, which then disables the provider.
        try {
            return mBeanServer.getAttribute(operatingSystem, key);
        } catch (AttributeNotFoundException e) {
            LOGGER.debug("Attribute not found in OperatingSystem MBean: " + key);
            return null;
        }
    }

}
