/*
 * Regular expressions for the jar file names of Mule core, the agent API, the analytics collectors
 * and this agent; MuleAgentVersion matches the collector ones against whole file names with
 * String.matches.
 */
package com.garletia.dias.mule;

public class VersionPatterns {

    public static final String MULE_CORE_FILE_PATTERN = "mule-core-(\\d+\\.)?(\\d+\\.)?(\\*|\\d+).jar";

    /**
     * Accepts release and snapshot jars, e.g. mule-agent-api-2.4.1.jar and
     * mule-agent-api-2.4.1-SNAPSHOT.jar.
     */
    public static final String MULE_AGENT_API_FILE_PATTERN = "mule-agent-api-(\\d+\\.)?(\\d+\\.)?(\\*|\\d+)(.jar|-SNAPSHOT.jar)";

    public static final String ANALYTICS_METRICS_COLLECTOR_3_PATTERN = "analytics-metrics-collector-mule3-(\\d+\\.)?(\\d+\\.)?(\\*|\\d+).jar";

    public static final String ANALYTICS_METRICS_COLLECTOR_4_PATTERN = "analytics-metrics-collector-mule4-(\\d+\\.)?(\\d+\\.)?(\\*|\\d+).jar";



    public static final String MULE_AGENT_DIAS_PATTERN = "mule-agent-dias.*.jar";

    public static final String ANALYTICS_METRICS_COLLECTOR_PATTERN = "analytics-metrics-collector-mule.*.jar";
}
