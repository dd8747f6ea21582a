/*
 * Collects the collector's runtime settings by reading each one from JVM system properties first,
 * then from a RuntimeConfig passed to setRuntimeConfig, then from environment variables or files
 * under the Mule home, and finally from hard-coded defaults. Identity values such as the org,
 * environment, runtime and cluster ids are resolved on first read and kept in fields, and
 * resolving the org id also decides the deployment type. Feature flags and sampling sizes are
 * computed through ResettableSupplier wrappers. When setRunning moves from true to false, reset()
 * drops the runtime config, resets those wrappers and raises two AtomicBoolean requests, which
 * pipeline code consumes once each through the shouldReset methods. Configured log file locations
 * are kept inside the Mule logs directory, and the class also tracks deployed apps, per-app
 * visualizer properties and one shared scheduled executor.
 */
package com.garletia.analytics.collector.config;

import com.google.common.base.Enums;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.garletia.analytics.collector.config.model.ApiMetrics;
import com.garletia.analytics.collector.config.model.MetricLog;
import com.garletia.analytics.collector.config.model.RuntimeConfig;
import com.garletia.analytics.collector.config.model.RuntimeId;
import com.garletia.analytics.collector.util.ResettableSupplier;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;
import javax.inject.Singleton;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Singleton
public class Configuration {
    /**
     * Property names that start with this namespace are copied by extractProperties into the
     * visualizer map. The namespace is replaced by VISUALIZER_PROPERTY_PREFIX and the rest of the
     * name is lower-cased.
     */
    public static final String VISUALIZER_PROPERTY_NAMESPACE = "anypoint.platform.visualizer.";
    public static final String VISUALIZER_PROPERTY_PREFIX = "viz.";
    public static final String BASE64_PROPERTY_PREFIX = "base64.";

    /**
     * If this system property is present, getOrgId classifies the deployment as CLOUDHUB, and
     * overrideAppId consults the fullDomain property.
     */
    public static final String PROPERTY_CLOUDHUB_ORG_ID = "csorganization.id";
    public static final String PROPERTY_ENV_ID = "environment.id";

    /**
     * In isEnabled only the text "true", ignoring case, counts as enabled, so any other value of
     * this property turns the agent off. Leaving it unset defers to the other checks.
     */
    public static final String PROPERTY_FLAG_ENABLE_AGENT = "anypoint.platform.config.analytics.agent.enabled";
    public static final String PROPERTY_FLAG_DISABLE_AGENT = "anypoint.platform.config.analytics.agent.disabled";
    public static final String PROPERTY_FLAG_DISABLE_HEADER_INJECTION = "anypoint.platform.config.analytics.agent.header_injection.disabled";
    public static final String PROPERTY_API_METRICS_LEVEL = "anypoint.platform.config.analytics.agent.api_metrics.level";

    public static final String PROPERTY_FLAG_ENABLE_API_CLIENT_IP_METRICS = "anypoint.platform.config.analytics.agent.api_metrics.client_ip.enabled";
    public static final String PROPERTY_API_METRICS_CLIENT_IP_SAMPLING_SIZE = "anypoint.platform.config.analytics.agent.api_metrics.client_ip.sampling_size";

    public static final String PROPERTY_FLAG_ENABLE_API_PATH_METRICS = "anypoint.platform.config.analytics.agent.api_metrics.path.enabled";
    public static final String PROPERTY_API_METRICS_PATH_SAMPLING_SIZE = "anypoint.platform.config.analytics.agent.api_metrics.path.sampling_size";

    public static final String PROPERTY_FLAG_ENABLE_API_GEOHASH_METRICS = "anypoint.platform.config.analytics.agent.api_metrics.geohash.enabled";
    public static final String PROPERTY_API_METRICS_GEOHASH_SAMPLING_SIZE = "anypoint.platform.config.analytics.agent.api_metrics.geohash.sampling_size";

    public static final String PROPERTY_FLAG_ENABLE_API_RAW_METRICS = "anypoint.platform.config.analytics.agent.api_raw_metrics.enabled";

    public static final String PROPERTY_FLAG_ENABLE_ABP_METRICS_ENABLED = "anypoint.platform.config.analytics.agent.abp_metrics.enabled";
    public static final String PROPERTY_FLAG_ENABLE_ABP_METRICS_FREQUENCY = "anypoint.platform.config.analytics.agent.abp_metrics.frequency";

    public static final String PROPERTY_AGENT_ORIGIN = "anypoint.platform.config.analytics.agent.origin";

    public static final String PROPERTY_PRESERVED_ENDPOINT_TOKENS = "anypoint.platform.config.analytics.agent.preserved_endpoint_tokens";

    public static final String PROPERTY_FLAG_ENABLE_RAML_BASED_ENDPOINT_NORMALIZATION = "anypoint.platform.config.analytics.agent.raml_based_endpoint_normalization.enabled";

    // Hybrid specific properties
    public static final String PROPERTY_HYBRID_ORG_ID = "__internal.organization.id";
    public static final String PROPERTY_HYBRID_SVR_ID = "__internal.server.id";

    public static final String HTTP_APP_WORKER_HEADER = "x-anypnt-app-worker";

    /**
     * These environment variables are the last-resort source for identity values when neither
     * system properties nor the RuntimeConfig supply them. getOrgId treats a non-null ORG_ID as an
     * RTF deployment.
     */
    private static final String RTF_APP_NAME_ENV_VAR = "MULE_APP_NAME";
    private static final String RTF_NODE_NAME_ENV_VAR = "NODE_NAME";
    private static final String RTF_POD_NAME_ENV_VAR = "POD_NAME";
    private static final String RTF_RTF_ID_ENV_VAR = "RTF_ID";
    private static final String RTF_ORG_ID_ENV_VAR = "ORG_ID";
    private static final String RTF_MASTER_ORG_ID_ENV_VAR = "MASTER_ORG_ID";
    private static final String RTF_ENV_ID_ENV_VAR = "ENV_ID";
    private static final String RTF_IS_PRODUCTION_VAR = "IS_PRODUCTION";
    private static final String RTF_TARGET_ID_ENV_VAR = "TARGET_ID";
    private static final String DEFAULT_CUSTOM_METRICS_FORMAT = "line";

    /**
     * The level is parsed case-insensitively from a property or config string in
     * apiMetricsLevelSupplier, and any unknown or missing value maps to ALL.
     */
    public enum ApiMetricsLevel {
        NONE,
        BLOCKED,
        FAILED,
        ALL,
    }

    private static final Logger LOGGER = LogManager.getLogger(Configuration.class);
    private static final String WORKER_PREFIX = "worker-";

    /**
     * Matches a file named Anypoint-Location_ followed by exactly eight characters and .zip. The
     * leading ** lets the file sit at any directory depth.
     */
    public static final PathMatcher LOCATION_DB_MATCHER =
            FileSystems.getDefault().getPathMatcher("glob:**/Anypoint-Location_????????.zip");

    /**
     * Guava memoizes this, so mule.home is read only once per instance. If the property is unset,
     * the string concatenation produces the relative path "null".
     */
    private final Supplier<Path> muleHomeSupplier = Suppliers.memoize(new Supplier<Path>() {
        @Override
        public Path get() {
            return Paths.get("" + System.getProperty("mule.home"));
        }
    });

    /**
     * Also memoized, so the first call fixes the logs directory that getSafePath checks against.
     */
    private final Supplier<Path> muleLogsPathSupplier = Suppliers.memoize(new Supplier<Path>() {
        @Override
        public Path get() {
            return getMuleHome().resolve("logs");
        }
    });

    /**
     * Not memoized, so each get() resolves am/config again from the memoized Mule home. The result
     * is the same every time.
     */
    private final Supplier<Path> amConfigPathSupplier = new Supplier<Path>() {
        @Override
        public Path get() {
            return getMuleHome().resolve("am").resolve("config");
        }
    };

    /**
     * Every call runs forceMkdir again, so the geo directory is recreated if it was deleted. A
     * failure to create it is only logged, and the path is still returned.
     */
    private final Supplier<Path> geoDbPathSupplier = new Supplier<Path>() {
        @Override
        public Path get() {
            final Path geoDbPath = getMuleHome().resolve(".mule").resolve(".am").resolve("geo");
            forceMkdir(geoDbPath);
            return geoDbPath;
        }
    };
    private final Supplier<Path> muleAgentYmlPathSupplier = new Supplier<Path>() {
        @Override
        public Path get() {
            return getMuleHome().resolve("conf").resolve("mule-agent.yml");
        }
    };

    /**
     * Volatile so that a change made by one thread is visible to other threads that read isRunning
     * or isAgentStarted.
     */
    private volatile boolean isAgentStarted = false;
    private volatile boolean isRunning = false;

    public static final String DEFAULT_METRIC_FILE_NAME = "_metric.log";
    public static final String DEFAULT_METRIC_FILE_PATTERN = "_metric-%i.log";
    public static final String DEFAULT_CUSTOM_METRIC_FILE_NAME = "_custom_metric.log";
    public static final String DEFAULT_CUSTOM_METRIC_FILE_PATTERN = "_custom_metric-%i.log";
    public static final String DEFAULT_METRIC_V2_FILE_NAME = "_v2_metric.log";
    public static final String DEFAULT_METRIC_V2_FILE_PATTERN = "_v2_metric-%i.log";
    public static final String DEFAULT_RAW_API_METRIC_FILE_NAME = "_raw_api_metric.log";
    public static final String DEFAULT_RAW_API_METRIC_FILE_PATTERN = "_raw_api_metric-%i.log";

    /**
     * These size and count strings go unchanged into the default MetricLog instances, and the
     * FileSize and MaxFiles getters return them as they are.
     */
    private static final String DEFAULT_MAX_FILE_SIZE = "10 MB";
    private static final String DEFAULT_MAX_NUM_FILES = "10";
    private static final String RAW_API_METRICS_MAX_FILE_SIZE = "5 MB";
    private static final String CUSTOM_METRICS_MAX_FILE_SIZE = "2 MB";

    /**
     * Used when neither the system property nor the ApiMetrics section gives a usable sampling
     * size.
     */
    private static final int DEFAULT_API_METRICS_CLIENT_IP_SAMPLING_SIZE = 20;
    private static final int DEFAULT_API_METRICS_PATH_SAMPLING_SIZE = 20;
    private static final int DEFAULT_API_METRICS_GEOHASH_SAMPLING_SIZE = 20;

    /**
     * Each of the four MetricLog fields is filled on first read by its getter and kept from then
     * on, including across reset().
     */
    @Nullable
    private MetricLog metricLog;
    @Nullable
    private MetricLog metricV2Log;
    @Nullable
    private MetricLog customMetricLog;
    @Nullable
    private MetricLog rawApiMetricLog;

    /**
     * Reads runtimeConfig at the moment it is evaluated. It gives false when there is no config or
     * no harvester section. A missing product tier counts as 1, so only an explicit tier below 1
     * is not premium: tier 0 gives false, and a null tier gives true.
     */
    private final ResettableSupplier<Boolean> isPremiumTierSupplier = new ResettableSupplier<Boolean>(
            new Supplier<Boolean>() {
                @Override
                public Boolean get() {
                    return (runtimeConfig != null
                            && runtimeConfig.getHarvester() != null
                            && ObjectUtils.defaultIfNull(runtimeConfig.getHarvester().getProductTier(), 1) >= 1);
                }
            }
    );

    @Nullable
    private DeploymentType deploymentType;
    @Nullable
    private RuntimeConfig runtimeConfig;
    @Nullable
    private String orgId;
    @Nullable
    private String masterOrgId;
    @Nullable
    private String envId;
    @Nullable
    private String isProduction;
    @Nullable
    private String envType;
    @Nullable
    private String runtimeId;
    @Nullable
    private String clusterId;
    @Nullable
    private String serverName;
    @Nullable
    private String appId;
    @Nullable
    private String proxyUrl;
    /**
     * Each Set flag records that the lookup has already run, so a null result is kept as well and
     * its source is not read again. orgId and envId, by contrast, are looked up again while they
     * are null.
     */
    private boolean isServerIdSet = false;
    @Nullable
    private String serverId;
    private boolean isPublicIPSet = false;
    @Nullable
    private String publicIP;
    private boolean isDeploymentHashSet = false;
    @Nullable
    private String deploymentHash;

    /**
     * Header injection stays on unless BooleanUtils reads the disable property as true, for
     * example "true", "yes" or "on". An unset or unrecognised value keeps it enabled.
     */
    private final ResettableSupplier<Boolean> isHeaderInjectionEnabledSupplier = new ResettableSupplier<Boolean>(
            new Supplier<Boolean>() {
                @Override
                public Boolean get() {
                    String val = System.getProperty(PROPERTY_FLAG_DISABLE_HEADER_INJECTION);
                    return !BooleanUtils.isTrue(BooleanUtils.toBooleanObject(val));
                }
            });

    private final ResettableSupplier<ApiMetricsLevel> apiMetricsLevelSupplier = new ResettableSupplier<ApiMetricsLevel>(
            new Supplier<ApiMetricsLevel>() {
                @Override
                public ApiMetricsLevel get() {
                    // The system property wins. The RuntimeConfig level is consulted only when the
                    // property is absent, not when it holds an unknown word.
                    String val = System.getProperty(PROPERTY_API_METRICS_LEVEL);
                    if (val == null) {
                        ApiMetrics apiMetrics = getApiMetrics();
                        if (apiMetrics != null) {
                            val = apiMetrics.getApiMetricsLevel();
                        }
                    }
                    // The value is upper-cased before the lookup, so "failed" becomes FAILED. An
                    // empty or unmatched string such as "xyz" falls back to ALL.
                    return Enums.getIfPresent(ApiMetricsLevel.class, Strings.nullToEmpty(val).toUpperCase()).or(ApiMetricsLevel.ALL);
                }
            });

    private final ResettableSupplier<Boolean> isCustomMetricEnabledSupplier = new ResettableSupplier<Boolean>(
            new Supplier<Boolean>() {
                @Override
                public Boolean get() {
                    // Custom metrics are allowed on the premium tier, or on any tier whenever the
                    // agent origin property is non-blank.
                    return isPremiumTier() || isAgentOriginConfigured();
                }
            });

    private final ResettableSupplier<Boolean> isRawApiMetricEnabledSupplier = new ResettableSupplier<Boolean>(
            new Supplier<Boolean>() {
                @Override
                public Boolean get() {
                    // Raw API metrics need the premium tier plus one of two switches: the system
                    // property read as true by BooleanUtils.toBoolean, or the runtime config flag.
                    // Neither switch bypasses the tier check.
                    return (isPremiumTier() && (BooleanUtils.toBoolean(System.getProperty(PROPERTY_FLAG_ENABLE_API_RAW_METRICS))
                            || getRawApiMetricEnabled()));
                }
            });

    private final ResettableSupplier<Boolean> isApiClientIpMetricEnabledSupplier = new ResettableSupplier<Boolean>(
            new Supplier<Boolean>() {
                @Override
                public Boolean get() {
                    // isNotFalse treats an unset property as enabled, so this metric is on by
                    // default. A value BooleanUtils reads as false turns it off only if the
                    // runtime config flag is not true as well.
                    return (BooleanUtils.isNotFalse(BooleanUtils
                            .toBooleanObject(System.getProperty(PROPERTY_FLAG_ENABLE_API_CLIENT_IP_METRICS)))
                            || getApiClientIpMetricEnabled());
                }
            });

    private final ResettableSupplier<Integer> apiMetricsClientIpSamplingSizeSupplier = new ResettableSupplier<Integer>(
            new Supplier<Integer>() {
                @Override
                public Integer get() {
                    // A property that is present but not an integer, such as "abc", gives the
                    // default of 20 and does not fall through to the runtime config.
                    String val = System.getProperty(PROPERTY_API_METRICS_CLIENT_IP_SAMPLING_SIZE);
                    if (val != null) {
                        return NumberUtils.toInt(val, DEFAULT_API_METRICS_CLIENT_IP_SAMPLING_SIZE);
                    }

                    // Without the property, the config value is used when present. A null config
                    // size or a missing ApiMetrics section also gives 20.
                    ApiMetrics apiMetrics = getApiMetrics();
                    if (apiMetrics != null) {
                        return ObjectUtils.defaultIfNull(apiMetrics.getClientIpSamplingSize(), DEFAULT_API_METRICS_CLIENT_IP_SAMPLING_SIZE);
                    }

                    return DEFAULT_API_METRICS_CLIENT_IP_SAMPLING_SIZE;
                }
            });

    private final ResettableSupplier<Boolean> isApiPathMetricEnabledSupplier = new ResettableSupplier<Boolean>(
            new Supplier<Boolean>() {
                @Override
                public Boolean get() {
                    // Follows the same rule as the client IP flag: enabled unless the property
                    // reads as false and the runtime config flag is not true.
                    return (BooleanUtils.isNotFalse(BooleanUtils
                            .toBooleanObject(System.getProperty(PROPERTY_FLAG_ENABLE_API_PATH_METRICS)))
                            || getApiPathMetricEnabled());
                }
            });

    private final ResettableSupplier<Integer> apiMetricsPathSamplingSizeSupplier = new ResettableSupplier<Integer>(
            new Supplier<Integer>() {
                @Override
                public Integer get() {
                    // Uses the same lookup order as the client IP size: the property, then the
                    // ApiMetrics value, then 20.
                    String val = System.getProperty(PROPERTY_API_METRICS_PATH_SAMPLING_SIZE);
                    if (val != null) {
                        return NumberUtils.toInt(val, DEFAULT_API_METRICS_PATH_SAMPLING_SIZE);
                    }

                    ApiMetrics apiMetrics = getApiMetrics();
                    if (apiMetrics != null) {
                        return ObjectUtils.defaultIfNull(apiMetrics.getPathSamplingSize(), DEFAULT_API_METRICS_PATH_SAMPLING_SIZE);
                    }

                    return DEFAULT_API_METRICS_PATH_SAMPLING_SIZE;
                }
            });

    private final ResettableSupplier<Boolean> isApiGeohashMetricEnabledSupplier = new ResettableSupplier<Boolean>(
            new Supplier<Boolean>() {
                @Override
                public Boolean get() {
                    // Besides the usual enable rule, the geo database on disk must be current.
                    // isGeoDbCurrent lists the geo directory, so every evaluation touches the file
                    // system and creates the directory if it is missing.
                    return ((BooleanUtils.isNotFalse(BooleanUtils
                            .toBooleanObject(System.getProperty(PROPERTY_FLAG_ENABLE_API_GEOHASH_METRICS)))
                            || getApiGeohashMetricEnabled()) && isGeoDbCurrent());
                }
            });

    private final ResettableSupplier<Integer> apiMetricsGeohashSamplingSizeSupplier = new ResettableSupplier<Integer>(
            new Supplier<Integer>() {
                @Override
                public Integer get() {
                    String val = System.getProperty(PROPERTY_API_METRICS_GEOHASH_SAMPLING_SIZE);
                    if (val != null) {
                        return NumberUtils.toInt(val, DEFAULT_API_METRICS_GEOHASH_SAMPLING_SIZE);
                    }

                    ApiMetrics apiMetrics = getApiMetrics();
                    if (apiMetrics != null) {
                        return ObjectUtils.defaultIfNull(apiMetrics.getGeohashSamplingSize(), DEFAULT_API_METRICS_GEOHASH_SAMPLING_SIZE);
                    }

                    return DEFAULT_API_METRICS_GEOHASH_SAMPLING_SIZE;
                }
            });

    private final ResettableSupplier<Set<String>> preservedEndpointTokensSupplier =
            new ResettableSupplier<Set<String>>(
                    new Supplier<Set<String>>() {
                        @Override
                        public Set<String> get() {
                            // A missing property becomes an empty string, which the splitter turns
                            // into an empty set.
                            final String val = Objects.toString(
                                    System.getProperty(PROPERTY_PRESERVED_ENDPOINT_TOKENS),
                                    "");
                            // For example, " id , ,v1," gives the set {id, v1}, because items are
                            // trimmed and empty ones dropped. Duplicate tokens collapse in the
                            // immutable set.
                            return ImmutableSet.copyOf(Splitter.on(',')
                                    .trimResults()
                                    .omitEmptyStrings()
                                    .split(val));
                        }
                    });

    private final ResettableSupplier<Boolean> isRamlBasedEndpointNormalizationEnabledSupplier = new ResettableSupplier<Boolean>(
            new Supplier<Boolean>() {
                @Override
                public Boolean get() {
                    // Enabled unless the property is present and parses as false.
                    return BooleanUtils.isNotFalse(
                            BooleanUtils.toBooleanObject(System.getProperty(PROPERTY_FLAG_ENABLE_RAML_BASED_ENDPOINT_NORMALIZATION)));
                }
            });

    private final ResettableSupplier<Boolean> isAbpMetricEnabledSupplier = new ResettableSupplier<Boolean>(
            new Supplier<Boolean>() {
                @Override
                public Boolean get() {
                    // An explicit true property enables ABP metrics on any deployment type.
                    // Otherwise the runtime config must enable them and getOrgId must have
                    // classified the deployment as CLOUDHUB.
                    if (BooleanUtils.isTrue(BooleanUtils.toBooleanObject(System.getProperty(PROPERTY_FLAG_ENABLE_ABP_METRICS_ENABLED)))) {
                        return true;
                    }
                    return (runtimeConfig != null
                            && runtimeConfig.getAbpMetrics() != null &&
                            BooleanUtils.isTrue(runtimeConfig.getAbpMetrics().getEnabled()) &&
                            getDeploymentType() == DeploymentType.CLOUDHUB);
                }
            });

    private final ResettableSupplier<Integer> abpMetricFrequencySupplier = new ResettableSupplier<Integer>(
            new Supplier<Integer>() {
                @Override
                public Integer get() {
                    String systemProp = System.getProperty(PROPERTY_FLAG_ENABLE_ABP_METRICS_FREQUENCY);
                    if (systemProp != null) {
                        // Unlike the sampling sizes, this parse passes no default, so a
                        // non-numeric value gives 0 from NumberUtils.toInt instead of the config
                        // value or 300000.
                        return NumberUtils.toInt(systemProp);
                    }
                    Integer frequency = (runtimeConfig != null &&
                            runtimeConfig.getAbpMetrics() != null) ? runtimeConfig.getAbpMetrics().getFrequency() : null;
                    // The config frequency is used when present, otherwise 300000.
                    return (frequency != null) ? frequency : 300000;
                }
            });

    private final ResettableSupplier<HashSet<String>> abpMetricWhitelistSupplier = new ResettableSupplier<HashSet<String>>(
            new Supplier<HashSet<String>>() {
                @Override
                public HashSet<String> get() {
                    final List<String> whitelist = (runtimeConfig != null &&
                            runtimeConfig.getAbpMetrics() != null) ? runtimeConfig.getAbpMetrics().getWhitelist() : null;
                    // Builds a new mutable HashSet from the config list. The set is empty when the
                    // config, the ABP section or the list is null.
                    return new HashSet<>((whitelist != null) ? whitelist : Collections.<String>emptyList());
                }
            });

    private final ResettableSupplier<HashSet<String>> abpMetricBlacklistSupplier = new ResettableSupplier<HashSet<String>>(
            new Supplier<HashSet<String>>() {
                @Override
                public HashSet<String> get() {
                    final List<String> blacklist = (runtimeConfig != null &&
                            runtimeConfig.getAbpMetrics() != null) ? runtimeConfig.getAbpMetrics().getBlacklist() : null;
                    return new HashSet<>((blacklist != null) ? blacklist : Collections.<String>emptyList());
                }
            });

    private final Supplier<ScheduledExecutorService> scheduledExecSupplier = Suppliers.memoize(
            new Supplier<ScheduledExecutorService>() {
                @Override
                public ScheduledExecutorService get() {
                  // Memoized, so one pool per instance is created on first use and sized by
                  // getThreadPoolSize at that moment. Its threads are named Pipeline-Scheduled-0,
                  // Pipeline-Scheduled-1 and so on.
                  return Executors.newScheduledThreadPool(getThreadPoolSize(),
                      new ThreadFactoryBuilder().setNameFormat("Pipeline-Scheduled-%d").build()
                  );

                }
            });

    /**
     * Set by reset() or resetApiGeohashMetricPipeline and cleared by the matching should method,
     * so each request to rebuild a pipeline is handed out only once.
     */
    private final AtomicBoolean needApiMetricsPipelineReset = new AtomicBoolean();
    private final AtomicBoolean needCustomMetricsPipelineReset = new AtomicBoolean();

    /**
     * Set from outside and 0 until then. logConfiguration logs the header injection flag only when
     * this value is 3.
     */
    private int muleMajorVersion;
    /**
     * Keyed by app name. Each value merges every Properties object passed for that app, with later
     * keys overriding earlier ones.
     */
    private final Map<String, Properties> appSpecificProperties = new HashMap<>();
    /**
     * A concurrent set keyed by the app id as returned by overrideAppId. Deploy, undeploy and
     * lookup must all pass through that same override for the keys to match.
     */
    private final Set<String> deployedApps = Sets.newConcurrentHashSet();

    @Nullable
    public DeploymentType getDeploymentType() {
        // Called only for its side effect: getOrgId is what assigns deploymentType, so without
        // this call the field could still be null on the first read.
        getOrgId();
        return deploymentType;
    }

    /**
     * Replacing the config does not clear identity fields or MetricLog fields that were already
     * resolved from an earlier config.
     */
    public void setRuntimeConfig(@Nullable RuntimeConfig runtimeConfig) {
        this.runtimeConfig = runtimeConfig;
    }

    /**
     * A null Properties argument is ignored. Otherwise a new Properties object is built and
     * stored, so the caller's object is never kept. For example, existing {a=1,b=2} plus {b=3}
     * gives {a=1,b=3}.
     */
    public void addAppSpecificProperties(final String appName, @Nullable final Properties properties) {
        if (properties != null) {
            Properties existingProps = appSpecificProperties.get(appName);
            if (existingProps == null) {
                existingProps = new Properties();
            }
            final Properties merged = new Properties();
            merged.putAll(existingProps);
            merged.putAll(properties);
            appSpecificProperties.put(appName, merged);
        }
    }

    public void removeAppSpecificProperties(final String appName) {
        appSpecificProperties.remove(appName);
    }

    @Nullable
    RuntimeConfig getRuntimeConfig() {
        return runtimeConfig;
    }

    @Nullable
    public String getOrgId() {
        // The lookup runs whenever orgId is null, so a failed resolution is retried on the next
        // call and can pick up a RuntimeConfig set later. Once a value is found, it and the
        // deployment type stay fixed.
        if (orgId == null) {
            orgId = System.getProperty(PROPERTY_CLOUDHUB_ORG_ID);
            if (orgId != null) {
                // The order decides the deployment type. The CLOUDHUB org property comes first.
                // The hybrid internal property or the RuntimeConfig id come next, and both mean
                // HYBRID. The ORG_ID environment variable comes last and means RTF. If all are
                // null, deploymentType is left unchanged.
                deploymentType = DeploymentType.CLOUDHUB;
            } else {
                orgId = System.getProperty(PROPERTY_HYBRID_ORG_ID);
                if (orgId == null) {
                    RuntimeId id = getId();
                    orgId = (id != null) ? id.getOrgId() : null;
                }
                if (orgId != null) {
                    deploymentType = DeploymentType.HYBRID;
                } else {
                    orgId = System.getenv(RTF_ORG_ID_ENV_VAR);
                    if (orgId != null) {
                        deploymentType = DeploymentType.RTF;
                    }
                }
            }
        }
        return orgId;
    }

    @Nullable
    String getMasterOrgId() {
        // Looks up the master.organization.id property, then the RuntimeConfig id, then
        // MASTER_ORG_ID. A null result leaves the field null, so the whole chain runs again on the
        // next call.
        if (masterOrgId == null) {
            masterOrgId = System.getProperty("master.organization.id");
            if (masterOrgId == null) {
                final RuntimeId id = getId();
                if (id != null) {
                    masterOrgId = id.getMasterOrgId();
                }
            }
            if (masterOrgId == null) {
                masterOrgId = System.getenv(RTF_MASTER_ORG_ID_ENV_VAR);
            }
        }
        return masterOrgId;
    }

    @Nullable
    public String getEnvId() {
        // Looks up environment.id, then the RuntimeConfig id, then ENV_ID, retrying while the
        // result is null. isEnabled needs a non-null value here.
        if (envId == null) {
            envId = System.getProperty(PROPERTY_ENV_ID);
            if (envId == null) {
                final RuntimeId id = getId();
                if (id != null) {
                    envId = id.getEnvId();
                }
            }
            if (envId == null) {
                envId = System.getenv(RTF_ENV_ID_ENV_VAR);
            }
        }
        return envId;
    }

    @Nullable
    public String isProduction() {
        // The RuntimeConfig value is stored when it exists. Otherwise the IS_PRODUCTION variable
        // is read on each call.
        if (isProduction == null) {
            final RuntimeId id = getId();
            if (id != null) {
                isProduction = (id.isProduction() != null) ? id.isProduction().toString() : null;
            }
        }
        if (isProduction == null) {
            isProduction = System.getenv(RTF_IS_PRODUCTION_VAR);
        }
        // Returns "t" when no value was found or the value is exactly "true". Any other text, such
        // as "false" or "TRUE", gives "f".
        return (isProduction == null || isProduction.equals("true")) ? "t" : "f";
    }

    @Nullable
    String getEnvType() {
        // Looks up the environment.type property, then the RuntimeConfig id, with no
        // environment-variable fallback.
        if (envType == null) {
            envType = System.getProperty("environment.type");
            if (envType == null) {
                final RuntimeId id = getId();
                if (id != null) {
                    envType = id.getEnvType();
                }
            }
        }
        return envType;
    }

    @Nullable
    public String getRuntimeId() {
        if (runtimeId == null) {
            // Precedence is: the hybrid internal server id; runtime.id; worker.id with a prefix,
            // so "3" becomes "worker-3"; a non-empty RuntimeConfig runtime id; and finally the
            // first line of am/config/server.id.
            final String hybridServerName = System.getProperty(PROPERTY_HYBRID_SVR_ID);
            if (hybridServerName != null) {
                runtimeId = hybridServerName;
            } else {
                final String rtId = System.getProperty("runtime.id");
                if (rtId != null) {
                    runtimeId = rtId;
                } else {
                    final String workerId = System.getProperty("worker.id");
                    if (workerId != null) {
                        runtimeId = WORKER_PREFIX + workerId;
                    } else {
                        final RuntimeId id = getId();
                        if (id != null && StringUtils.isNotEmpty(id.getRuntimeId())) {
                            runtimeId = id.getRuntimeId();
                        } else {
                            runtimeId = readFirstLine(getAmConfigPath().resolve("server.id"));
                        }
                    }
                }
            }
            // The value can only be null here when the server.id file was missing, empty or
            // unreadable, because every earlier branch assigns a non-null value. The pod name is
            // used in that case.
            if (runtimeId == null) {
                runtimeId = System.getenv(RTF_POD_NAME_ENV_VAR);
            }
        }
        return runtimeId;
    }

    @Nullable
    String getProxyUrl() {
        // Taken from the first line of am/config/proxy.url. A missing file leaves the field null,
        // and the file is read again on the next call.
        if (proxyUrl == null) {
            proxyUrl = readFirstLine(getAmConfigPath().resolve("proxy.url"));
        }
        return proxyUrl;
    }

    @Nullable
    String getServerName() {
        // Looks up the server.name property first, then the RuntimeConfig id.
        if (serverName == null) {
            final String name = System.getProperty("server.name");
            if (name != null) {
                serverName = name;
            } else {
                final RuntimeId id = getId();
                if (id != null) {
                    serverName = id.getServerName();
                }
            }
        }
        return serverName;
    }

    @Nullable
    public String getClusterId() {
        // Precedence is: the cluster.id property, a non-null RuntimeConfig cluster id, TARGET_ID,
        // RTF_ID, the application.id property, and finally getRuntimeId. When nothing else is set,
        // the cluster id therefore equals the runtime id.
        if (clusterId == null) {
            String cid = System.getProperty("cluster.id");
            if (cid != null) {
                clusterId = cid;
            } else {
                final RuntimeId id = getId();
                if (id != null && id.getClusterId() != null) {
                    clusterId = id.getClusterId();
                } else {
                    clusterId = System.getenv(RTF_TARGET_ID_ENV_VAR);
                    if (clusterId == null) {
                        clusterId = System.getenv(RTF_RTF_ID_ENV_VAR);
                    }
                    if (clusterId == null) {
                        String val = System.getProperty("application.id");
                        if (val != null) {
                            clusterId = val;
                        } else {
                            clusterId = getRuntimeId();
                        }
                    }
                }
            }
        }
        return clusterId;
    }

    /**
     * Both helpers return null until setRuntimeConfig supplies a config, and again after reset()
     * clears it.
     */
    @Nullable
    private RuntimeId getId() {
        return (runtimeConfig != null) ? runtimeConfig.getId() : null;
    }

    @Nullable
    private ApiMetrics getApiMetrics() {
        return (runtimeConfig != null) ? runtimeConfig.getApiMetrics() : null;
    }

    /**
     * Each config flag is a Boolean that counts only when it is true. A null ApiMetrics section or
     * a null flag counts as false.
     */
    private boolean getRawApiMetricEnabled() {
        ApiMetrics apiMetrics = getApiMetrics();
        return apiMetrics != null && BooleanUtils.isTrue(apiMetrics.getRawApiMetricEnabled());
    }

    private boolean getApiClientIpMetricEnabled() {
        ApiMetrics apiMetrics = getApiMetrics();
        return apiMetrics != null && BooleanUtils.isTrue(apiMetrics.getClientIpMetricEnabled());
    }

    private boolean getApiPathMetricEnabled() {
        ApiMetrics apiMetrics = getApiMetrics();
        return apiMetrics != null && BooleanUtils.isTrue(apiMetrics.getPathMetricEnabled());
    }

    private boolean getApiGeohashMetricEnabled() {
        ApiMetrics apiMetrics = getApiMetrics();
        return apiMetrics != null && BooleanUtils.isTrue(apiMetrics.getGeohashMetricEnabled());
    }

    /**
     * The geo database download URL and checksum come only from the runtime config, and no system
     * property overrides them.
     */
    @Nullable
    public String getGeoDbDownloadUrl() {
        ApiMetrics apiMetrics = getApiMetrics();
        return (apiMetrics != null) ? apiMetrics.getGeoDbDownloadUrl() : null;
    }

    @Nullable
    public String getGeoDbChecksum() {
        ApiMetrics apiMetrics = getApiMetrics();
        return (apiMetrics != null) ? apiMetrics.getGeoDbChecksum() : null;
    }

    // Node name
    @Nullable
    public String getServerId() {
        // Read only once, so if NODE_NAME is unset, null is kept for the rest of the instance's
        // life.
        if (!isServerIdSet) {
            isServerIdSet = true;
            serverId = System.getenv(RTF_NODE_NAME_ENV_VAR);
        }
        return serverId;
    }

    @Nullable
    public String getPublicIP() {
        if (!isPublicIPSet) {
            isPublicIPSet = true;
            // worker.publicIP is preferred. Otherwise the local host name, not an address, is
            // stored, or "unknown" when the host cannot be resolved. The value is computed only
            // once.
            publicIP = System.getProperty("worker.publicIP");
            if (publicIP == null) {
                try {
                    publicIP = InetAddress.getLocalHost().getHostName();
                } catch (UnknownHostException e) {
                    publicIP = "unknown";
                }
            }
        }
        return publicIP;
    }

    @Nullable
    public String overrideAppId(@Nullable String originalAppId) {
        // Once an override is found it is returned for every app id, so all callers share it. The
        // original id is returned only while no override exists, and that fallback is not stored.
        if (appId != null) {
            return appId;
        }
        // fullDomain is consulted only when the CLOUDHUB org property is set. The MULE_APP_NAME
        // environment variable is the next source.
        if (System.getProperty(PROPERTY_CLOUDHUB_ORG_ID) != null) {
            appId = System.getProperty("fullDomain");
        }
        if (appId == null) {
            appId = System.getenv(RTF_APP_NAME_ENV_VAR);
        }
        return (appId != null) ? appId : originalAppId;
    }

    /**
     * Examples: CLOUDHUB with neither flag set gives false. enabled="yes" gives false, because
     * only "true" counts. disabled="TRUE" gives false. A hybrid runtime with no flags and with
     * org, environment and runtime ids all resolvable gives true.
     */
    public boolean isEnabled() {
        final String enabled = System.getProperty(PROPERTY_FLAG_ENABLE_AGENT);
        final String disabled = System.getProperty(PROPERTY_FLAG_DISABLE_AGENT);

        // getDeploymentType resolves the org id here, so CLOUDHUB needs an explicit opt-in, while
        // other deployment types run by default.
        if (enabled == null && disabled == null && (getDeploymentType() == DeploymentType.CLOUDHUB)) {
            return false;
        }

        if ((enabled != null && !"true".equalsIgnoreCase(enabled)) || "true".equalsIgnoreCase(disabled)) {
            return false;
        }

        // Each getter resolves and stores its id as a side effect.
        return getOrgId() != null && getEnvId() != null && getRuntimeId() != null;
    }

    public int getPrebufferMaxSize() {
        // These four tuning values come from the runtime config when present. The defaults are
        // 10000, 1000, 60000 (logged as ms) and 100.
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
     * System properties are extracted after the app-specific ones, so on a key clash the system
     * value wins. For example, app property anypoint.platform.visualizer.Layer=a and system
     * property anypoint.platform.visualizer.layer=b both map to viz.layer, which ends up as b.
     */
    public Map<String, String> getVisualizerProperties(final String appName) {
        final Map<String, String> result = new HashMap<>();
        extractProperties(appSpecificProperties.get(appName), result);
        extractProperties(System.getProperties(), result);
        return result;
    }

    private void extractProperties(@Nullable final Properties props, final Map<String, String> result) {
        if (props != null) {
            // propertyNames also includes names from any default Properties chained into the
            // object.
            final Enumeration<String> propertyNames = (Enumeration<String>) props.propertyNames();
            while (propertyNames.hasMoreElements()) {
                final String propertyName = propertyNames.nextElement();
                if (propertyName.startsWith(VISUALIZER_PROPERTY_NAMESPACE)) {
                    // For example, "anypoint.platform.visualizer.Layer" splits into "" and "Layer"
                    // and becomes "viz.layer". A name containing the namespace a second time
                    // yields more than two parts and is skipped.
                    final String[] keyParts = propertyName.split(VISUALIZER_PROPERTY_NAMESPACE);
                    if (keyParts.length == 2) {
                        result.put(VISUALIZER_PROPERTY_PREFIX + keyParts[1].toLowerCase(), props.getProperty(propertyName));
                    }
                }
            }
        }
    }

    /**
     * The hash stands for one app on one runtime: it covers the org, environment and runtime ids
     * plus the overridden app id. Null is returned if any of them is missing.
     */
    @Nullable
    public String generateWorkerHash(final String appId) {
        final String overrideAppId = overrideAppId(appId);
        final String resolvedOrgId = getOrgId();
        final String resolvedEnvId = getEnvId();
        final String resolvedRuntimeId = getRuntimeId();
        if (resolvedOrgId == null || resolvedEnvId == null || resolvedRuntimeId == null || overrideAppId == null) {
            return null;
        }
        // The elements are hashed back to back with no separator, so only their concatenated bytes
        // matter.
        return generateHash("MD5", resolvedOrgId, resolvedEnvId, resolvedRuntimeId, overrideAppId);
    }

    @Nullable
    String generateHash(final String algorithm, final String... elementsToHash) {
        try {
            final MessageDigest instance = MessageDigest.getInstance(algorithm);
            for (String str : elementsToHash) {
                instance.update(str.getBytes());
            }
            // printHexBinary gives upper-case hex, 32 characters for an MD5 digest.
            return DatatypeConverter.printHexBinary(instance.digest());
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name is logged and gives null instead of throwing.
            LOGGER.error("Failed to produce a hash", e);
            return null;
        }
    }

    @Nullable
    public String getDeploymentHash() {
        if (!isDeploymentHashSet) {
            // The flag is set before the lookup, so if any of the three properties is missing, the
            // hash stays null for the rest of the instance's life.
            isDeploymentHashSet = true;
            final String applicationId = System.getProperty("application.id");
            final String fileDigest = System.getProperty("application.file.content.digest");
            final String propsDigest = System.getProperty("application.runtime.properties.digest");
            if (applicationId != null && fileDigest != null && propsDigest != null) {
                deploymentHash = generateHash("MD5", applicationId, fileDigest, propsDigest);
            }
        }
        return deploymentHash;
    }

    Path getAmConfigPath() {
        return amConfigPathSupplier.get();
    }

    private Path getMuleLogsPath() {
        return muleLogsPathSupplier.get();
    }

    public Path getMuleHome() {
        return muleHomeSupplier.get();
    }

    /**
     * File names and patterns go through getSafePath so they resolve inside the logs directory.
     * Sizes and counts are returned exactly as configured.
     */
    public String getMetricLogFileName() {
        return getSafePath(getMetricLog().getFileName(), DEFAULT_METRIC_FILE_NAME);
    }

    public String getMetricLogFilePattern() {
        return getSafePath(getMetricLog().getFilePattern(), DEFAULT_METRIC_FILE_PATTERN);
    }

    public String getMetricLogFileSize() {
        return getMetricLog().getFileSize();
    }

    public String getMetricLogMaxFiles() {
        return getMetricLog().getMaxFiles();
    }

    public String getMetricV2LogFileName() {
        return getSafePath(getMetricV2Log().getFileName(), DEFAULT_METRIC_V2_FILE_NAME);
    }

    public String getMetricV2LogFilePattern() {
        return getSafePath(getMetricV2Log().getFilePattern(), DEFAULT_METRIC_V2_FILE_PATTERN);
    }

    public String getMetricV2LogFileSize() {
        return getMetricV2Log().getFileSize();
    }

    public String getMetricV2LogMaxFiles() {
        return getMetricV2Log().getMaxFiles();
    }

    public String getCustomMetricLogFileName() {
        return getSafePath(getCustomMetricLog().getFileName(), DEFAULT_CUSTOM_METRIC_FILE_NAME);
    }

    public String getCustomMetricLogFilePattern() {
        return getSafePath(getCustomMetricLog().getFilePattern(), DEFAULT_CUSTOM_METRIC_FILE_PATTERN);
    }

    public String getCustomMetricsFormat() {
        // Defaults to "line" when there is no runtime config or no format.
        // shouldLogJsonCustomMetrics compares the result with "json" exactly.
        String format = DEFAULT_CUSTOM_METRICS_FORMAT;
        if (runtimeConfig != null &&
                runtimeConfig.getCustomMetricsFormat() != null) {
            format = runtimeConfig.getCustomMetricsFormat();
        }
        return format;
    }

    private boolean isAgentOriginConfigured() {
        return StringUtils.isNotBlank(System.getProperty(PROPERTY_AGENT_ORIGIN));
    }

    public boolean shouldLogJsonCustomMetrics () {
        // JSON output is chosen either by the configured format or by any non-blank agent origin,
        // whatever the format says.
        return getCustomMetricsFormat().equals("json") || isAgentOriginConfigured();
    }

    public String getCustomMetricLogFileSize() {
        return getCustomMetricLog().getFileSize();
    }

    public String getCustomMetricLogMaxFiles() {
        return getCustomMetricLog().getMaxFiles();
    }

    public String getRawApiMetricLogFileName() {
        return getSafePath(getRawApiMetricLog().getFileName(), DEFAULT_RAW_API_METRIC_FILE_NAME);
    }

    public String getRawApiMetricLogFilePattern() {
        return getSafePath(getRawApiMetricLog().getFilePattern(), DEFAULT_RAW_API_METRIC_FILE_PATTERN);
    }

    public String getRawApiMetricLogFileSize() {
        return getRawApiMetricLog().getFileSize();
    }

    public String getRawApiMetricLogMaxFiles() {
        return getRawApiMetricLog().getMaxFiles();
    }

    /**
     * The first call fixes the result: the runtime config's MetricLog if one is set at that time,
     * otherwise a default with the _metric.log names, 10 MB size and 10 files. Calling this before
     * setRuntimeConfig therefore locks in the defaults.
     */
    public MetricLog getMetricLog() {
        if (metricLog == null) {
            metricLog = (runtimeConfig != null && runtimeConfig.getMetricLog() != null)
                    ? runtimeConfig.getMetricLog()
                    : new MetricLog(DEFAULT_METRIC_FILE_NAME, DEFAULT_METRIC_FILE_PATTERN, DEFAULT_MAX_FILE_SIZE, DEFAULT_MAX_NUM_FILES);
        }
        return metricLog;
    }

    public MetricLog getMetricV2Log() {
        if (metricV2Log == null) {
            metricV2Log = (runtimeConfig != null && runtimeConfig.getMetricV2Log() != null)
                    ? runtimeConfig.getMetricV2Log()
                    : new MetricLog(DEFAULT_METRIC_V2_FILE_NAME, DEFAULT_METRIC_V2_FILE_PATTERN, DEFAULT_MAX_FILE_SIZE, DEFAULT_MAX_NUM_FILES);
        }
        return metricV2Log;
    }

    public MetricLog getCustomMetricLog() {
        if (customMetricLog == null) {
            customMetricLog = (runtimeConfig != null && runtimeConfig.getCustomMetricLog() != null)
                    ? runtimeConfig.getCustomMetricLog()
                    : new MetricLog(DEFAULT_CUSTOM_METRIC_FILE_NAME, DEFAULT_CUSTOM_METRIC_FILE_PATTERN, CUSTOM_METRICS_MAX_FILE_SIZE, DEFAULT_MAX_NUM_FILES);
        }
        return customMetricLog;
    }

    public MetricLog getRawApiMetricLog() {
        if (rawApiMetricLog == null) {
            // Unlike the other three logs, the raw API log settings come from the ApiMetrics
            // section, and the default size is 5 MB.
            ApiMetrics apiMetrics = getApiMetrics();
            rawApiMetricLog = (apiMetrics != null && apiMetrics.getRawApiMetricLog() != null)
                    ? apiMetrics.getRawApiMetricLog()
                    : new MetricLog(DEFAULT_RAW_API_METRIC_FILE_NAME, DEFAULT_RAW_API_METRIC_FILE_PATTERN, RAW_API_METRICS_MAX_FILE_SIZE, DEFAULT_MAX_NUM_FILES);
        }
        return rawApiMetricLog;
    }

    // Keeps configured log paths inside the Mule logs directory
    private String getSafePath(final String configuredValue, final String defaultValue) {
        // With logs at /opt/mule/logs, "app_metric.log" resolves inside the directory and is
        // returned. "../conf/x.log" normalizes to /opt/mule/conf/x.log, fails the check, and is
        // replaced by the default name under logs. startsWith compares whole path components, so
        // /opt/mule/logs2 does not count as inside /opt/mule/logs.
        final Path path = getMuleLogsPath().resolve(configuredValue).normalize();
        if (path.startsWith(getMuleLogsPath())) {
            return path.toString();
        }
        LOGGER.warn("Illegal configured value: " + configuredValue);
        return getMuleLogsPath().resolve(defaultValue).toString();
    }

    public boolean isHeaderInjectionEnabled() {
        return isHeaderInjectionEnabledSupplier.get();
    }

    public boolean isHeaderInjectionPropertySet() {
        // Reports only whether the disable property exists, whatever its value.
        return System.getProperty(PROPERTY_FLAG_DISABLE_HEADER_INJECTION) != null;
    }

    public ApiMetricsLevel getApiMetricsLevel() {
        return apiMetricsLevelSupplier.get();
    }

    public boolean isRawApiMetricEnabled() {
        return isRawApiMetricEnabledSupplier.get();
    }

    public boolean isCustomMetricEnabled() {
        return isCustomMetricEnabledSupplier.get();
    }

    public boolean isApiGeohashMetricEnabled() {
        return isApiGeohashMetricEnabledSupplier.get();
    }

    public Path getGeoDbPath() {
        return geoDbPathSupplier.get();
    }

    @Nullable
    public String getExistingGeoDbFilename() {
        // Returns the file name of the first matching archive the directory stream yields. With
        // several matches, which one comes first is not specified. A directory that cannot be read
        // is logged and gives null.
        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(getGeoDbPath(), new DirectoryStream.Filter<Path>() {
            @Override
            public boolean accept(Path entry) {
                return LOCATION_DB_MATCHER.matches(entry);
            }
        })) {
            final Iterator<Path> iterator = dirStream.iterator();
            if (iterator.hasNext()) {
                final Path next = iterator.next();
                return next.getFileName().toString();
            }
        } catch (IOException e) {
            LOGGER.error("Failed to read geo directory", e);
        }
        return null;
    }

    public boolean isGeoDbCurrent() {
        final String existingGeoDbFilename = getExistingGeoDbFilename();
        // Without a matching file on disk, the database is never considered current.
        if (existingGeoDbFilename != null) {
            final String downloadUrl = getGeoDbDownloadUrl();
            // Without a download URL, the existing database is assumed to be current
            if (downloadUrl == null) {
                return true;
            }

            // Compares names without their last extension. A file Anypoint-Location_abcdefgh.zip
            // is current for a URL whose last segment is Anypoint-Location_abcdefgh.zip, and not
            // for one ending in Anypoint-Location_ijklmnop.zip.
            return (StringUtils.substringBeforeLast(existingGeoDbFilename, ".")
                    .equals(StringUtils.substringBeforeLast(StringUtils.substringAfterLast(downloadUrl, "/"), ".")));
        }
        return false;
    }

    public Path getMuleAgentYmlPath() {
        return muleAgentYmlPathSupplier.get();
    }

    public boolean isApiClientIpMetricEnabled() {
        return isApiClientIpMetricEnabledSupplier.get();
    }

    public int getApiMetricsClientIpSamplingSize() {
        return apiMetricsClientIpSamplingSizeSupplier.get();
    }

    public boolean isApiPathMetricEnabled() {
        return isApiPathMetricEnabledSupplier.get();
    }

    public int getApiMetricsPathSamplingSize() {
        return apiMetricsPathSamplingSizeSupplier.get();
    }

    public int getApiMetricsGeohashSamplingSize() {
        return apiMetricsGeohashSamplingSizeSupplier.get();
    }

    public String getCollectorName() {
        // Both values come from the jar manifest of this class's package, and both are null when
        // the package carries no such manifest data.
        return getClass().getPackage().getImplementationTitle();
    }

    public String getCollectorVersion() {
        return getClass().getPackage().getImplementationVersion();
    }

    public Set<String> getPreservedEndpointTokens() {
        return preservedEndpointTokensSupplier.get();
    }

    public boolean isRamlBasedEndpointNormalizationEnabled() {
        return isRamlBasedEndpointNormalizationEnabledSupplier.get();
    }

    public boolean isAbpMetricEnabled() { return isAbpMetricEnabledSupplier.get(); }

    public int getAbpMetricCollectionInterval() { return abpMetricFrequencySupplier.get(); }

    public HashSet<String> getAbpMetricWhitelist() { return abpMetricWhitelistSupplier.get(); }

    public HashSet<String> getAbpMetricBlacklist() { return abpMetricBlacklistSupplier.get(); }

    public Supplier<ScheduledExecutorService> getScheduledExecutorService() {
      // Returns the memoizing supplier rather than the pool, so the pool is created on the first
      // get() by any caller.
      return scheduledExecSupplier;
    }

    public void logConfiguration() {
        // Calling this runs many getters, which resolves and stores the identity fields and the
        // four MetricLog settings. Run it after setRuntimeConfig if those are to reflect the
        // config.
        LOGGER.info("Mode: {}", getDeploymentType());
        LOGGER.info("Premium tier: {}", isPremiumTier());
        LOGGER.info("Producer Name: {}", getCollectorName());
        LOGGER.info("Producer Version: {}", getCollectorVersion());
        LOGGER.info("Prebuffer max size: {}", getPrebufferMaxSize());
        LOGGER.info("Combiner max size: {}", getCombinerMaxSize());
        LOGGER.info("Aggregation time interval: {} ms", getAggregationTimeInterval());
        LOGGER.info("Aggregation Top N: {}", getAggregationTopN());
        LOGGER.info("Metric log file name: {} pattern: {} max size: {} max files: {}", getMetricLogFileName(),
                getMetricLogFilePattern(), getMetricLogFileSize(), getMetricLogMaxFiles());
        LOGGER.info("Metric V2 log file name: {} pattern: {} max size: {} max files: {}", getMetricV2LogFileName(),
                getMetricV2LogFilePattern(), getMetricV2LogFileSize(), getMetricV2LogMaxFiles());
        LOGGER.info("Raw API Metric log file name: {} pattern: {} max size: {} max files: {}", getRawApiMetricLogFileName(),
                getRawApiMetricLogFilePattern(), getRawApiMetricLogFileSize(), getRawApiMetricLogMaxFiles());
        // Header injection is logged only when the major version set through setMuleMajorVersion
        // is 3.
        if (muleMajorVersion == 3) {
            LOGGER.info("Header Injection Enabled: {}", isHeaderInjectionEnabled());
        }
        LOGGER.info("API Metrics Level: {}", getApiMetricsLevel());
        LOGGER.info("Raw API Metrics Enabled: {}", isRawApiMetricEnabled());
        LOGGER.info("Thread Pool Size: {}", getThreadPoolSize());
        LOGGER.info("Preserved Endpoint Tokens: {}", getPreservedEndpointTokens());
        LOGGER.info("RAML-based Endpoint Normalization Enabled: {}", isRamlBasedEndpointNormalizationEnabled());
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning(boolean isRunning) {
        // Only a change from running to stopped triggers reset(). Starting, or stopping while
        // already stopped, just stores the flag.
        if (this.isRunning && !isRunning) {
            reset();
        }
        this.isRunning = isRunning;
    }

    void reset() {
        // Leaves the identity fields, the MetricLog fields, the deployed-app set, the app-specific
        // properties and the executor untouched. It drops the runtime config, resets every
        // resettable supplier and asks both pipelines to rebuild.
        LOGGER.debug("Reset");

        // Without a config, every config-derived value falls back to properties and defaults until
        // setRuntimeConfig is called again. The premium tier evaluates to false in that state.
        runtimeConfig = null;
        isHeaderInjectionEnabledSupplier.reset();
        apiMetricsLevelSupplier.reset();
        isRawApiMetricEnabledSupplier.reset();
        isCustomMetricEnabledSupplier.reset();
        isPremiumTierSupplier.reset();

        isApiClientIpMetricEnabledSupplier.reset();
        apiMetricsClientIpSamplingSizeSupplier.reset();

        isApiPathMetricEnabledSupplier.reset();
        apiMetricsPathSamplingSizeSupplier.reset();

        isApiGeohashMetricEnabledSupplier.reset();
        apiMetricsGeohashSamplingSizeSupplier.reset();
        needApiMetricsPipelineReset.set(true);

        needCustomMetricsPipelineReset.set(true);

        preservedEndpointTokensSupplier.reset();

        isRamlBasedEndpointNormalizationEnabledSupplier.reset();

        isAbpMetricEnabledSupplier.reset();
        abpMetricFrequencySupplier.reset();
        abpMetricWhitelistSupplier.reset();
        abpMetricBlacklistSupplier.reset();
    }

    public boolean shouldResetCustomMetricsPipeline() {
        // compareAndSet makes the request single-use: after reset(), the first call returns true
        // and clears the flag, and later calls return false until the next reset.
        return needCustomMetricsPipelineReset.compareAndSet(true, false);
    }

    public void resetApiGeohashMetricPipeline() {
        // Lets the geohash flag be evaluated again, for instance after the geo database files
        // change, and asks the API metrics pipeline to rebuild.
        isApiGeohashMetricEnabledSupplier.reset();
        needApiMetricsPipelineReset.set(true);
    }

    public boolean shouldResetApiMetricsPipeline() {
        return needApiMetricsPipelineReset.compareAndSet(true, false);
    }

    public boolean isAgentStarted() {
        return isAgentStarted;
    }

    public void setAgentStarted(boolean agentStarted) {
        isAgentStarted = agentStarted;
    }

    @Nullable
    private static String readFirstLine(Path path) {
        // Returns null for a missing file, an empty file or a read error, and the error is logged.
        // Otherwise it returns the first line of the UTF-8 file, after reading the whole file.
        if (path.toFile().exists()) {
            try {
                final List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
                if (lines.isEmpty()) {
                    return null;
                }
                return lines.get(0);
            } catch (IOException e) {
                LOGGER.error("Failed to read file: " + path, e);
            }
        }
        return null;
    }

    static void forceMkdir(final Path path) {
        try {
            // Failures are logged and swallowed, so callers get no signal. This includes FileUtils
            // refusing because a regular file already exists at that path.
            FileUtils.forceMkdir(path.toFile());
        } catch (Exception e) {
            LOGGER.error("Could not ensure directory " + path, e);
        }
    }

    public int getMuleMajorVersion() {
        return muleMajorVersion;
    }

    public void setMuleMajorVersion(int muleMajorVersion) {
        this.muleMajorVersion = muleMajorVersion;
    }

    public void setAppDeployed(String appId) {
        // The id goes through overrideAppId, so while an override is active every app maps to the
        // same entry. A null result would be rejected by the concurrent set with a
        // NullPointerException.
        deployedApps.add(overrideAppId(appId));
    }

    public void setAppUndeployed(String appId) {
        deployedApps.remove(overrideAppId(appId));
    }

    public boolean isAppDeployed(String appId) {
        return deployedApps.contains(overrideAppId(appId));
    }

    public boolean isPremiumTier() {
        return isPremiumTierSupplier.get();
    }

    public int getThreadPoolSize() {
      // Uses a quarter of the available processors, but at least one. For example, 8 processors
      // give 2, and 3 processors give 0, which is raised to 1.
      return Math.max(1, Runtime.getRuntime().availableProcessors() / 4);
    }
}
