/*
 * Gathers agent settings lazily from Java system properties, a RuntimeConfig supplied by
 * setRuntimeConfig, and the first line of the server.id file under the mule home. Most identity
 * getters check a system property first, then the runtime config, and cache a result only once it
 * is non-null. A null result is looked up again on later calls, so setting the runtime config late
 * still affects values not yet found. Identity values feed isDisabled, the worker and app hashes,
 * and other consumers. Tuning getters return fixed defaults whenever the runtime config lacks a
 * value.
 */
package com.garletia.analytics.collector.config;

import com.garletia.analytics.collector.config.model.RuntimeConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.inject.Singleton;
import javax.xml.bind.DatatypeConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Resolves agent configuration from Java system properties, the runtime config and the local server.id file.
 * <p>
 *     <ul>
 *         <li>Environment IDs</li>
 *         <li>Runtime config (buffer size, aggregation sizes)</li>
 *         <li>Other configuration options (log name, log rotation policies, etc.)</li>
 *     </ul>
 * </p>
 */
@Singleton
public class Configuration {
    /**
     * Prefix that selects system and app-specific properties for getVisualizerProperties. It is
     * stripped and replaced by "viz.".
     */
    public static final String VISUALIZER_PROPERTY_NAMESPACE = "anypoint.platform.visualizer.";
    public static final String PROPERTY_FLAG_DISABLE_AGENT = "anypoint.platform.config.analytics.agent.disabled";
    public static final String PROPERTY_FLAG_DISABLE_HEADER_INJECTION =
            "anypoint.platform.config.analytics.agent.header_injection.disabled";
    public static final String HTTP_APP_WORKER_HEADER = "x-anypnt-app-worker";

    private static final Logger LOGGER = LogManager.getLogger(Configuration.class);
    private static final String WORKER_PREFIX = "worker-";

    /**
     * Every path below derives from the mule.home system property, read when the instance is
     * constructed.
     */
    private final Path MULE_HOME = Paths.get("" + System.getProperty("mule.home"));
    private final Path MULE_LOGS_PATH = MULE_HOME.resolve("logs");
    private final Path FILEBEAT_CONFIG_PATH = MULE_HOME.resolve("am").resolve("config");
    private final Path SERVERID_FILE = FILEBEAT_CONFIG_PATH.resolve("server.id");

    /**
     * Stays null until setRuntimeConfig is called. Every getter checks it for null before reading
     * from it.
     */
    private RuntimeConfig runtimeConfig = null;
    /**
     * Only getOrgId sets this, so isHybrid and getDeploymentType report false until the org id has
     * been looked up.
     */
    private boolean isHybrid = false;

    private String orgId;
    private String masterOrgId;
    private String envId;
    private String envType;
    private String runtimeId;
    private String clusterId;
    private String serverName;
    private String appId;

    private String metricFileName;
    private String metricFilePattern;
    private String metricFileSize;
    private String metricMaxFiles;
    private Boolean disableHeaderInjection;

    /**
     * Keyed by app name. Holds the per-app properties merged into getVisualizerProperties.
     */
    private Map<String, Properties> appSpecificProperties = new HashMap<>();

    public boolean isHybrid() {
        return isHybrid;
    }

    public String getDeploymentType() {
        return (isHybrid()) ? "HYBRID" : "CLOUDHUB";
    }

    public void setRuntimeConfig(RuntimeConfig runtimeConfig) {
        this.runtimeConfig = runtimeConfig;
    }

    /**
     * A null properties argument removes the app's entry instead of storing null.
     */
    public void setAppSpecificProperties(String appName, Properties properties) {
        if (properties != null) {
            appSpecificProperties.put(appName, properties);
        } else {
            appSpecificProperties.remove(appName);
        }
    }

    public RuntimeConfig getRuntimeConfig() {
        return runtimeConfig;
    }

    /**
     * Looks up csorganization.id, then organization.id, then the runtime config's org id. Reaching
     * the second lookup marks the deployment as hybrid.
     */
    public String getOrgId() {
        if (orgId == null) {
            orgId = System.getProperty("csorganization.id");
            if (orgId == null) {
                // Set before the fallbacks are tried, so a missing csorganization.id alone makes
                // the deployment hybrid, even if no org id is found at all.
                isHybrid = true;
                orgId = System.getProperty("organization.id");
                if (orgId == null && runtimeConfig != null && runtimeConfig.getId() != null
                        && runtimeConfig.getId().getOrgId() != null) {
                    orgId = runtimeConfig.getId().getOrgId();
                }
            }
        }
        return orgId;
    }

    /**
     * Reads master.organization.id, falling back to the runtime config's master org id. The result
     * is cached once non-null.
     */
    public String getMasterOrgId() {
        if (masterOrgId == null) {
            masterOrgId = System.getProperty("master.organization.id");
            if (masterOrgId == null && masterOrgId == null && runtimeConfig != null
                    && runtimeConfig.getId() != null
                    && runtimeConfig.getId().getMasterOrgId() != null) {
                masterOrgId = runtimeConfig.getId().getMasterOrgId();
            }
        }
        return masterOrgId;
    }

    public String getEnvId() {
        if (envId == null) {
            envId = System.getProperty("environment.id");
            if (envId == null && runtimeConfig != null && runtimeConfig.getId() != null
                    && runtimeConfig.getId().getEnvId() != null) {
                envId = runtimeConfig.getId().getEnvId();
            }
        }
        return envId;
    }

    public String getEnvType() {
        if (envType == null) {
            envType = System.getProperty("environment.type");
            if (envType == null && runtimeConfig != null && runtimeConfig.getId() != null
                    && runtimeConfig.getId().getEnvType() != null) {
                envType = runtimeConfig.getId().getEnvType();
            }
        }
        return envType;
    }

    /**
     * Tries each source in order, and the first present one wins: server.id, runtime.id,
     * worker.id, a non-empty runtime config id, and finally the first line of the server.id file.
     */
    public String getRuntimeId() {
        if (runtimeId == null) {
            String serverName = System.getProperty("server.id");
            // Use server.id first
            if (serverName != null) {
                runtimeId = serverName;
            } else { // Use runtime.id
                String rtId = System.getProperty("runtime.id");
                if (rtId != null) {
                    runtimeId = rtId;
                } else { // Use worker.id
                    String workerId = System.getProperty("worker.id");
                    if (workerId != null) {
                        // Worker ids get a prefix, so worker.id=3 yields runtime id "worker-3".
                        runtimeId = WORKER_PREFIX + workerId;
                    } else {
                        // If the runtime config has a runtime id use that
                        if (runtimeConfig != null && runtimeConfig.getId() != null &&
                                runtimeConfig.getId().getRuntimeId() != null &&
                                !runtimeConfig.getId().getRuntimeId().isEmpty()) {
                            runtimeId = runtimeConfig.getId().getRuntimeId();
                        } else {
                            // Reading the amConfigPath/server.id
                            if (SERVERID_FILE.toFile().exists()) {
                                try {
                                    List<String> lines = Files.readAllLines(SERVERID_FILE);
                                    if (lines != null && lines.size() > 0) {
                                        runtimeId = lines.get(0);
                                    }
                                } catch (IOException e) {
                                    // A read failure is only logged. The id stays null and the
                                    // file is read again on the next call.
                                    LOGGER.error("Failed to read file: " + SERVERID_FILE);
                                }
                            }
                        }
                    }
                }
            }
        }
        return runtimeId;
    }

    /**
     * Uses server.name or else the runtime config's server name, caching it once non-null.
     */
    public String getServerName() {
        if (serverName == null) {
            String name = System.getProperty("server.name");
            if (name != null) {
                serverName = name;
            } else if (serverName == null && runtimeConfig != null && runtimeConfig.getId() != null
                    && runtimeConfig.getId().getServerName() != null) {
                serverName = runtimeConfig.getId().getServerName();
            }
        }
        return serverName;
    }

    /**
     * Falls back to the runtime id when neither cluster.id nor the runtime config gives one. A
     * standalone worker therefore reports its runtime id as its cluster.
     */
    public String getClusterId() {
        if (clusterId == null) {
            String id = System.getProperty("cluster.id");
            if (id != null) {
                clusterId = id;
            } else if (clusterId == null && runtimeConfig != null && runtimeConfig.getId() != null
                    && runtimeConfig.getId().getClusterId() != null) {
                clusterId = runtimeConfig.getId().getClusterId();
            } else {
                clusterId = getRuntimeId();
            }
        }
        return clusterId;
    }

    /**
     * Once fullDomain is found, it replaces every app id passed in, whatever the argument. Until
     * then the property is reread on each call and the argument is returned.
     */
    public String overrideAppId(String originalAppId) {
        if (appId != null) {
            return appId;
        } else {
            appId = System.getProperty("fullDomain");

            return appId != null ? appId : originalAppId;
        }
    }
    /**
     * The agent counts as disabled when the flag property is "true" (in any letter case), or when
     * any of org id, env id or runtime id cannot be resolved.
     */
    public boolean isDisabled() {
        String val = System.getProperty(PROPERTY_FLAG_DISABLE_AGENT);

        if (val != null && "true".equalsIgnoreCase(val)) {
            return true;
        }

        return getOrgId() == null || getEnvId() == null || getRuntimeId() == null;
    }

    /**
     * Returns 10000 when no runtime config value exists. The following getters use 1000, 60000 ms,
     * 100 and "other" in the same way.
     */
    public int getPrebufferMaxSize() {
        if (runtimeConfig != null && runtimeConfig.getPrebufferMaxSize() != null) {
            return runtimeConfig.getPrebufferMaxSize();
        }
        return 10000;
    }

    public int getCombinerMaxSize() {
        if (runtimeConfig != null && runtimeConfig.getCombinerMaxSize() != null) {
            return runtimeConfig.getCombinerMaxSize();
        }
        return 1000;
    }

    public int getAggregationTimeInterval() {
        if (runtimeConfig != null && runtimeConfig.getAggregationTimeInterval() != null) {
            return runtimeConfig.getAggregationTimeInterval();
        }
        return 60000;
    }

    public int getAggregationTopN() {
        if (runtimeConfig != null && runtimeConfig.getAggregationTopN() != null) {
            return runtimeConfig.getAggregationTopN();
        }
        return 100;
    }

    public String getOtherValue() {
        if (runtimeConfig != null && runtimeConfig.getOtherValue() != null) {
            return runtimeConfig.getOtherValue();
        }
        return "other";
    }

    /**
     * Collects the app-specific properties and the Java system properties starting with the
     * {@value VISUALIZER_PROPERTY_NAMESPACE} prefix. System properties override app-specific ones.
     *
     * @return the map of "viz."-prefixed, lower-cased property names to their values for the particular app.
     */
    public Map<String, String> getVisualizerProperties(String appName) {
        // App-specific properties are copied first and system properties second, so a system
        // property overwrites an app property that maps to the same key.
        Map<String, String> result = new HashMap<>();
        extractProperties(appSpecificProperties.get(appName), result);
        extractProperties(System.getProperties(), result);
        return result;
    }

    /**
     * Reads each property name via propertyNames, keeping only names that start with the prefix
     * and whose split on the prefix gives exactly two parts. Prefix plus "Layer" becomes key
     * "viz.layer".
     */
    private void extractProperties(Properties props, Map<String, String> result) {
        if (props != null) {
            Enumeration<String> propertyNames = (Enumeration<String>) props.propertyNames();
            while (propertyNames.hasMoreElements()) {
                String propertyName = propertyNames.nextElement();
                if (propertyName.startsWith(VISUALIZER_PROPERTY_NAMESPACE) &&
                        propertyName.split(VISUALIZER_PROPERTY_NAMESPACE).length == 2) {

                    // Keys are lower-cased, so names differing only in case collapse to one key,
                    // and the last one processed wins.
                    result.put("viz." +
                                    propertyName.split(VISUALIZER_PROPERTY_NAMESPACE)[1].toLowerCase(),
                            props.getProperty(propertyName));
                }
            }
        }
    }

    /**
     * Hashes org id, env id, runtime id and the possibly overridden app id, so each worker of an
     * app gets a distinct hash.
     */
    public String generateWorkerHash(String appId) {
        appId = overrideAppId(appId);
        return generateHash(getOrgId(), getEnvId(), getRuntimeId(), appId);
    }

    /**
     * Leaves out the runtime id, so every worker of the same app in the same org and environment
     * yields the same hash.
     */
    public String generateAppHash(String appId) {
        appId = overrideAppId(appId);
        return generateHash(getOrgId(), getEnvId(), appId);
    }

    /**
     * Feeds each element's bytes into one MD5 digest in order, with no separator, and returns it
     * as 32 upper-case hex characters.
     */
    private String generateHash(String... elementsToHash) {
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            for (String str : elementsToHash) {
                instance.update(str.getBytes());
            }
            return DatatypeConverter.printHexBinary(instance.digest());
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("Failed to produce a hash", e);
            // Callers receive null instead of a hash if the digest algorithm is unavailable.
            return null;
        }
    }

    public Path getAmConfigPath() {
        return FILEBEAT_CONFIG_PATH;
    }

    public Path getMuleLogsPath() {
        return MULE_LOGS_PATH;
    }

    public Path getMuleHome() {
        return MULE_HOME;
    }

    /**
     * A configured name is resolved against the logs directory and normalized, then kept only if
     * it still lies inside that directory. For example, "../x.log" is rejected with a warning, and
     * the default "_metric.log" is used.
     */
    public String getMetricLogFileName() {
        if (this.metricFileName == null) {
            if (runtimeConfig != null &&
                    runtimeConfig.getMetricLog() != null &&
                    runtimeConfig.getMetricLog().getFileName() != null) {
                Path path = getMuleLogsPath().resolve(runtimeConfig.getMetricLog().getFileName()).normalize();
                // Both the rejected case and the missing case fall through to the default below,
                // so this getter never returns null.
                if (path.startsWith(getMuleLogsPath())) {
                    this.metricFileName = path.toString();
                } else {
                    LOGGER.warn("Illegal metric file name: " + runtimeConfig.getMetricLog().getFileName());
                }
            }
            if (this.metricFileName == null) {
                this.metricFileName = getMuleLogsPath()
                        .resolve("_metric.log").toString();
            }
        }
        return this.metricFileName;
    }

    public String getMetricLogFilePattern() {
        if (this.metricFilePattern == null) {
            if (runtimeConfig != null &&
                    runtimeConfig.getMetricLog() != null &&
                    runtimeConfig.getMetricLog().getFilePattern() != null) {
                Path path = getMuleLogsPath().resolve(runtimeConfig.getMetricLog().getFilePattern()).normalize();
                if (path.startsWith(getMuleLogsPath())) {
                    this.metricFilePattern = path.toString();
                } else {
                    LOGGER.warn("Illegal metric file pattern: " + runtimeConfig.getMetricLog().getFilePattern());
                }
            }
            if (this.metricFilePattern == null) {
                this.metricFilePattern = getMuleLogsPath()
                        .resolve("_metric-%i.log").toString();
            }
        }
        return this.metricFilePattern;
    }

    /**
     * The size and max-files values are taken as given, with no path check, defaulting to "10 MB"
     * and "10".
     */
    public String getMetricLogFileSize() {
        if (this.metricFileSize == null) {
            if (runtimeConfig != null &&
                    runtimeConfig.getMetricLog() != null &&
                    runtimeConfig.getMetricLog().getFileSize() != null) {
                this.metricFileSize = runtimeConfig.getMetricLog().getFileSize();
            } else {
                this.metricFileSize = "10 MB";
            }
        }
        return this.metricFileSize;
    }

    public String getMetricLogMaxFiles() {
        if (this.metricMaxFiles == null) {
            if (runtimeConfig != null &&
                    runtimeConfig.getMetricLog() != null &&
                    runtimeConfig.getMetricLog().getMaxFiles() != null) {
                this.metricMaxFiles = runtimeConfig.getMetricLog().getMaxFiles();
            } else {
                this.metricMaxFiles = "10";
            }
        }
        return this.metricMaxFiles;
    }



    /**
     * The flag property is read once and the Boolean cached, so later changes to the property are
     * not seen.
     */
    public boolean isHeaderInjectionDisabled() {
        if (disableHeaderInjection == null) {
            disableHeaderInjection = "true".equalsIgnoreCase(
                    System.getProperty(PROPERTY_FLAG_DISABLE_HEADER_INJECTION));
        }
        return disableHeaderInjection;
    }

    /**
     * Calling this also fills the cached metric log and header-injection values, fixing them from
     * the runtime config set at that moment.
     */
    public void logConfiguration() {
        LOGGER.info("Prebuffer max size: {}", getPrebufferMaxSize());
        LOGGER.info("Combiner max size: {}", getCombinerMaxSize());
        LOGGER.info("Aggregation time interval: {} ms", getAggregationTimeInterval());
        LOGGER.info("Aggregation Top N: {}", getAggregationTopN());
        LOGGER.info("Metric log file name: {}", getMetricLogFileName());
        LOGGER.info("Metric log file pattern: {}", getMetricLogFilePattern());
        LOGGER.info("Metric log file max size: {}", getMetricLogFileSize());
        LOGGER.info("Metric log max file number: {}", getMetricLogMaxFiles());
        LOGGER.info("Header Injection Enabled: {}", !isHeaderInjectionDisabled());
    }
}
