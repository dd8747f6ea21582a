/*
 * Resolves the collector agent's identity and settings for one Mule runtime: organization,
 * environment, runtime and cluster ids, deployment type, metric log locations, sampling sizes and
 * feature flags. Each value is looked up in a fixed order from JVM system properties, the
 * RuntimeConfig passed to setRuntimeConfig, files under the Mule home, and environment variables,
 * with a default as the last step. Identity values are kept once found, while config-derived
 * settings go through resettable suppliers that reset() clears when setRunning turns the agent
 * off. Callers should set the runtime config and the Mule major version before reading values that
 * depend on them, because several results are kept after the first read.
 */
package com.garletia.analytics.collector.config;

import com.google.common.base.Enums;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Sets;
import com.garletia.analytics.collector.config.model.ApiMetrics;
import com.garletia.analytics.collector.config.model.MetricLog;
import com.garletia.analytics.collector.config.model.RuntimeConfig;
import com.garletia.analytics.collector.config.model.RuntimeId;
import com.garletia.analytics.collector.util.ResettableSupplier;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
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
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Singleton;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Annotated as a singleton, so every caller shares the cached ids, deployed-app set and
 * app-specific property map held in this one instance.
 */
@Singleton
@SuppressWarnings("NullAway")
public class Configuration {

  /**
   * Prefix of system and per-app properties copied into the map from getVisualizerProperties, with
   * the prefix replaced by "viz.".
   */
  public static final String VISUALIZER_PROPERTY_NAMESPACE = "anypoint.platform.visualizer.";

  public static final String PROPERTY_CLOUDHUB_ORG_ID = "csorganization.id";
  public static final String PROPERTY_ENV_ID = "environment.id";
  public static final String PROPERTY_FLAG_ENABLE_AGENT = "anypoint.platform.config.analytics.agent.enabled";
  public static final String PROPERTY_FLAG_DISABLE_AGENT = "anypoint.platform.config.analytics.agent.disabled";
  public static final String PROPERTY_FLAG_DISABLE_HEADER_INJECTION =
      "anypoint.platform.config.analytics.agent.header_injection.disabled";
  public static final String PROPERTY_API_METRICS_LEVEL =
      "anypoint.platform.config.analytics.agent.api_metrics.level";
  public static final String PROPERTY_API_METRICS_CLIENT_IP_SAMPLING_SIZE =
      "anypoint.platform.config.analytics.agent.api_metrics.client_ip.sampling_size";
  public static final String PROPERTY_API_METRICS_PATH_SAMPLING_SIZE =
      "anypoint.platform.config.analytics.agent.api_metrics.path.sampling_size";
  public static final String PROPERTY_API_METRICS_COUNTRY_SAMPLING_SIZE =
      "anypoint.platform.config.analytics.agent.api_metrics.country.sampling_size";
  public static final String PROPERTY_FLAG_ENABLE_API_RAW_METRICS =
      "anypoint.platform.config.analytics.agent.api_raw_metrics.enabled";
  public static final String PROPERTY_HYBRID_ORG_ID = "__internal.organization.id";
  public static final String PROPERTY_HYBRID_SVR_ID = "__internal.server.id";
  public static final String HTTP_APP_WORKER_HEADER = "x-anypnt-app-worker";
  private static final String RTF_APP_NAME_ENV_VAR = "MULE_APP_NAME";
  private static final String RTF_NODE_NAME_ENV_VAR = "NODE_NAME";
  private static final String RTF_POD_NAME_ENV_VAR = "POD_NAME";
  private static final String RTF_RTF_ID_ENV_VAR = "RTF_ID";
  private static final String RTF_ORG_ID_ENV_VAR = "ORG_ID";
  private static final String RTF_MASTER_ORG_ID_ENV_VAR = "MASTER_ORG_ID";
  private static final String RTF_ENV_ID_ENV_VAR = "ENV_ID";

  public enum ApiMetricsLevel {
    NONE,
    BLOCKED,
    FAILED,
    ALL
  }

  private static final org.apache.logging.log4j.Logger LOGGER = LogManager.getLogger(Configuration.class);

  private static final String WORKER_PREFIX = "worker-";
  /**
   * Memoized, so the mule.home property is read only once. The string concatenation keeps null
   * away from Paths.get: a missing property yields a relative path named "null".
   */
  private final Supplier<Path> muleHomeSupplier = Suppliers.memoize(new Supplier<Path>() {
    @Override
    public Path get() {
      return Paths.get("" + System.getProperty("mule.home"));
    }
  });

  private final Supplier<Path> muleLogsPathSupplier = Suppliers.memoize(new Supplier<Path>() {
    @Override
    public Path get() {
      return getMuleHome().resolve("logs");
    }
  });

  /**
   * Not memoized, unlike its neighbours, so it re-resolves am/config under the already-memoized
   * Mule home on each call.
   */
  private final Supplier<Path> amConfigPathSupplier = new Supplier<Path>() {
    @Override
    public Path get() {
      return getMuleHome().resolve("am").resolve("config");
    }
  };

  /**
   * Volatile so a flag written by one thread is seen by threads calling isAgentStarted or
   * isRunning without extra locking.
   */
  private volatile boolean isAgentStarted = false;
  private volatile boolean isRunning = false;

  public static final String DEFAULT_METRIC_FILE_NAME = "_metric.log";
  public static final String DEFAULT_METRIC_FILE_PATTERN = "_metric-%i.log";
  public static final String DEFAULT_API_METRIC_FILE_NAME = "_api_metric.log";
  public static final String DEFAULT_API_METRIC_FILE_PATTERN = "_api_metric-%i.log";
  public static final String DEFAULT_RAW_API_METRIC_FILE_NAME = "_raw_api_metric.log";
  public static final String DEFAULT_RAW_API_METRIC_FILE_PATTERN = "_raw_api_metric-%i.log";
  private static final String DEFAULT_MAX_FILE_SIZE = "10 MB";
  private static final String DEFAULT_MAX_NUM_FILES = "5";
  private static final int DEFAULT_API_METRICS_CLIENT_IP_SAMPLING_SIZE = 100;
  private static final int DEFAULT_API_METRICS_PATH_SAMPLING_SIZE = 100;
  private static final int DEFAULT_API_METRICS_COUNTRY_SAMPLING_SIZE = 200;
  @Nullable
  private MetricLog metricLog;
  @Nullable
  private MetricLog apiMetricLog;
  @Nullable
  private MetricLog rawApiMetricLog;
  /**
   * Premium tier means the harvester's product tier is at least 1, with a missing tier counted as
   * 0. For example, tier 2 gives true, while tier null or a missing harvester gives false.
   */
  private ResettableSupplier<Boolean> isPremiumTierSupplier =
      new ResettableSupplier<>(new Supplier<Boolean>() {
        @Override
        public Boolean get() {
          return runtimeConfig != null
              && runtimeConfig.getHarvester() != null
              && ObjectUtils.defaultIfNull(runtimeConfig.getHarvester().getProductTier(), 0) >= 1;
        }
      });

  /**
   * Set only as a side effect of getOrgId, depending on which source supplied the organization id.
   */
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
   * Each Set flag records that a lookup has run once, so a null result is kept too instead of
   * being looked up again on every call.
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
   * Mule 4 on CloudHub always disables injection. Mule 4 elsewhere disables it unless the property
   * is present, and then only a case-insensitive "true" disables. Other versions follow the
   * property alone, off when it is absent. The major version is 0 until setMuleMajorVersion runs,
   * which changes the outcome.
   */
  private final ResettableSupplier<Boolean> disableHeaderInjectionSupplier =
      new ResettableSupplier<>(new Supplier<Boolean>() {
        @Override
        public Boolean get() {
          if (getMuleMajorVersion() == 4 && getDeploymentType() == DeploymentType.CLOUDHUB) {
            return true;
          }

          final String val = System.getProperty(PROPERTY_FLAG_DISABLE_HEADER_INJECTION);
          if (getMuleMajorVersion() == 4 && val == null) {
            return true;
          }

          return "true".equalsIgnoreCase(val);
        }
      });

  /**
   * The system property wins over the config's level. The text is upper-cased and matched to the
   * enum, so "failed" gives FAILED, while a missing or unknown value such as "verbose" gives ALL.
   */
  private final ResettableSupplier<ApiMetricsLevel> apiMetricsLevelSupplier =
      new ResettableSupplier<>(new Supplier<ApiMetricsLevel>() {
        @Override
        public ApiMetricsLevel get() {
          String val = System.getProperty(PROPERTY_API_METRICS_LEVEL);
          if (val == null) {
            final ApiMetrics apiMetrics = getApiMetrics();
            if (apiMetrics != null) {
              val = apiMetrics.getApiMetricsLevel();
            }
          }
          return Enums.getIfPresent(ApiMetricsLevel.class, Strings.nullToEmpty(val).toUpperCase())
              .or(ApiMetricsLevel.ALL);
        }
      });

  /**
   * Raw metrics need the premium tier, and then either the system property parsing as true or the
   * config flag being true. Without the premium tier, the property and config flag are not
   * consulted.
   */
  private ResettableSupplier<Boolean> isRawApiMetricEnabledSupplier =
      new ResettableSupplier<>(new Supplier<Boolean>() {
        @Override
        public Boolean get() {
          return isPremiumTier()
              && (BooleanUtils.toBoolean(System.getProperty(PROPERTY_FLAG_ENABLE_API_RAW_METRICS))
                  || getRawApiMetricEnabled());
        }
      });

  /**
   * A present but non-numeric property such as "abc" falls back to the default 100 and does not
   * fall through to the config value. A config object without a size also yields 100.
   */
  private final ResettableSupplier<Integer> apiMetricsClientIpSamplingSizeSupplier =
      new ResettableSupplier<>(new Supplier<Integer>() {
        @Override
        public Integer get() {
          final String val = System.getProperty(PROPERTY_API_METRICS_CLIENT_IP_SAMPLING_SIZE);
          if (val != null) {
            return NumberUtils.toInt(val, DEFAULT_API_METRICS_CLIENT_IP_SAMPLING_SIZE);
          }

          final ApiMetrics apiMetrics = getApiMetrics();
          if (apiMetrics != null) {
            return ObjectUtils.defaultIfNull(apiMetrics.getClientIpSamplingSize(), 100);
          }
          return DEFAULT_API_METRICS_CLIENT_IP_SAMPLING_SIZE;
        }
      });

  /**
   * Same order as the client IP size: property, then config, then the default 100. An unparsable
   * property gives the default directly.
   */
  private ResettableSupplier<Integer> apiMetricsPathSamplingSizeSupplier =
      new ResettableSupplier<>(new Supplier<Integer>() {
        @Override
        public Integer get() {
          final String val = System.getProperty(PROPERTY_API_METRICS_PATH_SAMPLING_SIZE);
          if (val != null) {
            return NumberUtils.toInt(val, DEFAULT_API_METRICS_PATH_SAMPLING_SIZE);
          }

          final ApiMetrics apiMetrics = getApiMetrics();
          if (apiMetrics != null) {
            return ObjectUtils.defaultIfNull(apiMetrics.getPathSamplingSize(), 100);
          }
          return DEFAULT_API_METRICS_PATH_SAMPLING_SIZE;
        }
      });

  /**
   * Same order with a default of 200. An unparsable property or a config without a country size
   * both give 200.
   */
  private ResettableSupplier<Integer> apiMetricsCountrySamplingSizeSupplier =
      new ResettableSupplier<>(new Supplier<Integer>() {
        @Override
        public Integer get() {
          final String val = System.getProperty(PROPERTY_API_METRICS_COUNTRY_SAMPLING_SIZE);
          if (val != null) {
            return NumberUtils.toInt(val, DEFAULT_API_METRICS_COUNTRY_SAMPLING_SIZE);
          }

          final ApiMetrics apiMetrics = getApiMetrics();
          if (apiMetrics != null) {
            return ObjectUtils.defaultIfNull(apiMetrics.getCountrySamplingSize(), 200);
          }
          return DEFAULT_API_METRICS_COUNTRY_SAMPLING_SIZE;
        }
      });

  /**
   * Stays 0 until setMuleMajorVersion is called. Only the value 4 changes header injection.
   */
  private int muleMajorVersion;
  /**
   * Per-app properties, keyed by app name, read by getVisualizerProperties ahead of system
   * properties.
   */
  private final Map<String, Properties> appSpecificProperties =
      new HashMap<>();

  /**
   * Concurrent set of overridden app ids, so deploy and undeploy calls from different threads can
   * update it without external locking.
   */
  private final Set<String> deployedApps = Sets.newConcurrentHashSet();

  /**
   * Calls getOrgId first, because deploymentType is only assigned while the organization id is
   * being resolved.
   */
  @Nullable
  public DeploymentType getDeploymentType(){
    getOrgId();
    return deploymentType;
  }

  public void setRuntimeConfig(@Nullable final RuntimeConfig runtimeConfig) {
    this.runtimeConfig = runtimeConfig;
  }

  /**
   * Builds a fresh Properties from the existing entry plus the new one and swaps it into the map,
   * so keys in p override earlier ones for that app. A null p leaves the map unchanged.
   */
  public void addAppSpecificProperties(String name, @Nullable Properties p) {
    if (p != null) {
      Properties props = appSpecificProperties.get(name);
      if (props == null) {
        props = new Properties();

      }
      final Properties propCopy = new Properties();
      propCopy.putAll(props);
      propCopy.putAll(p);
      appSpecificProperties.put(name, propCopy);
    }
  }

  public void removeAppSpecificProperties(String appName) {
    appSpecificProperties.remove(appName);
  }

  @Nullable
  RuntimeConfig getRuntimeConfig() {
    return runtimeConfig;
  }

  /**
   * Resolution order is the CloudHub property, which marks CLOUDHUB; then the hybrid property or
   * the runtime config id, which marks HYBRID; then the ORG_ID environment variable, which marks
   * RTF. A found id is kept for good, so a later config change does not alter it. If every source
   * is empty, the lookup runs again on the next call.
   */
  @Nullable
  public String getOrgId() {
    if (orgId == null) {
      orgId = System.getProperty(PROPERTY_CLOUDHUB_ORG_ID);
      if (orgId != null) {
        deploymentType = DeploymentType.CLOUDHUB;
      } else {
        orgId = System.getProperty(PROPERTY_HYBRID_ORG_ID);
        if (orgId == null) {
          final RuntimeId id = getId();
          orgId = id != null ? id.getOrgId() : null;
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

  /**
   * Tries the system property, then the runtime config id, then the MASTER_ORG_ID variable. It
   * caches only a non-null result.
   */
  @Nullable
  String getMasterOrgId() {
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

  /**
   * Tries the environment.id property, then the runtime config, then the ENV_ID variable. A null
   * result is retried on the next call.
   */
  @Nullable
  public String getEnvId() {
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

  /**
   * Unlike the other ids, there is no environment-variable fallback. It stays null until the
   * property or the config supplies a type.
   */
  @Nullable
  String getEnvType() {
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

  /**
   * Order: hybrid server id, runtime.id, worker.id prefixed with "worker-" (worker.id=3 gives
   * "worker-3"), a non-empty config runtime id, the first line of am/config/server.id, and finally
   * the POD_NAME variable.
   */
  @Nullable
  public String getRuntimeId() {
    if (runtimeId == null) {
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
      // Reached when every earlier source, including the server.id file, produced nothing.
      if (runtimeId == null) {
        runtimeId = System.getenv(RTF_POD_NAME_ENV_VAR);
      }
    }
    return runtimeId;
  }

  /**
   * Read from the first line of am/config/proxy.url. A missing or empty file leaves it null, and
   * the file is read again next time.
   */
  @Nullable
  String getProxyUrl() {
    if (proxyUrl == null) {
      proxyUrl = readFirstLine(getAmConfigPath().resolve("proxy.url"));
    }
    return proxyUrl;
  }

  @Nullable
  String getServerName() {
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

  /**
   * Order: cluster.id property, config cluster id, RTF_ID variable, application.id property, then
   * the runtime id. The result is therefore non-null whenever the runtime id can be resolved.
   */
  @Nullable
  public String getClusterId() {
    if (clusterId == null) {
      final String cid = System.getProperty("cluster.id");
      if (cid != null) {
        clusterId = cid;
      } else {
        final RuntimeId id = getId();
        if (id != null && id.getClusterId() != null) {
          clusterId = id.getClusterId();
        } else {
          clusterId = System.getenv(RTF_RTF_ID_ENV_VAR);
          if (clusterId == null) {
            final String val = System.getProperty("application.id");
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

  @Nullable
  private RuntimeId getId() {
    return runtimeConfig != null ? runtimeConfig.getId() : null;
  }

  @Nullable
  private ApiMetrics getApiMetrics() {
    return runtimeConfig != null ? runtimeConfig.getApiMetrics() : null;
  }


  /**
   * Only an explicit true in the config's ApiMetrics counts. Null or false both give false.
   */
  private boolean getRawApiMetricEnabled() {
    final ApiMetrics apiMetrics = getApiMetrics();
    return apiMetrics != null && BooleanUtils.isTrue(apiMetrics.getRawApiMetricEnabled());
  }

  /**
   * Read once from the NODE_NAME variable. A null result is also kept because of the flag.
   */
  @Nullable
  public String getServerId() {
    if (!isServerIdSet) {
      isServerIdSet = true;
      serverId = System.getenv(RTF_NODE_NAME_ENV_VAR);
    }
    return serverId;
  }

  /**
   * Uses the worker.publicIP property when set, otherwise the local host name. A lookup failure
   * stores "unknown". Because the flag is set first, the lookup is attempted only once.
   */
  @Nullable
  public String getPublicIP() {
    if (!isPublicIPSet) {
      isPublicIPSet = true;

      publicIP = System.getProperty("worker.publicIP");
      if (publicIP == null) {
        try {
          publicIP = InetAddress.getLocalHost().getHostName();
          return publicIP;
        } catch (UnknownHostException e) {
          publicIP = "unknown";
        }
      }
    }
    return publicIP;
  }

  /**
   * A found override from fullDomain or MULE_APP_NAME is cached and then returned for every
   * caller's id. While none is found, the lookup repeats and the caller's id is returned
   * unchanged.
   */
  @Nullable
  public String overrideAppId(@Nullable String originalAppId) {
    if (appId != null) {
      return appId;
    }

    appId = System.getProperty("fullDomain");
    if (appId == null) {
      appId = System.getenv(RTF_APP_NAME_ENV_VAR);
    }

    return appId != null ? appId : originalAppId;
  }

  /**
   * Evaluated on every call. On CloudHub with neither flag set, the agent is off. Since && binds
   * tighter than ||, any enabled value other than "true", or a disabled value of "true", turns it
   * off. For example, enabled="true" with disabled="true" is off. Otherwise it needs organization,
   * environment and runtime ids.
   */
  public boolean isEnabled() {
    final String enabled = System.getProperty(PROPERTY_FLAG_ENABLE_AGENT);
    final String disabled = System.getProperty(PROPERTY_FLAG_DISABLE_AGENT);
    if (enabled == null
    && disabled == null
    && getDeploymentType() == DeploymentType.CLOUDHUB) {
      // off by default in cloudhub
      return false;
    } else if (enabled != null && !"true".equalsIgnoreCase(enabled) || "true".equalsIgnoreCase(disabled)) {
      // if enabled and not set to true or disabled is true
      return false;
    }

    return getOrgId() != null && getEnvId() != null && getRuntimeId() != null;
  }

  /**
   * This getter and the next three return the config value when present, otherwise the defaults
   * 10000, 1000, 60000 ms and 100.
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
   * App-specific properties are copied first and system properties second, so a system property
   * with the same key overwrites the app's value.
   */
  public Map<String, String> getVisualizerProperties(String app) {
    final Map<String, String> result = new HashMap<>();

    extractProperties(appSpecificProperties.get(app), result);
    extractProperties(System.getProperties(), result);
    return result;
  }

  /**
   * Keys keep only the text after the namespace, lower-cased: "anypoint.platform.visualizer.Layer"
   * becomes "viz.layer". A name with nothing after the prefix, or with the prefix text again
   * later, does not split into exactly two parts and is skipped.
   */
  private void extractProperties(@Nullable Properties p, Map<String, String> result) {
    if (p != null) {
      final Enumeration<String> propertyNames = (Enumeration<String>) p.propertyNames();
      while (propertyNames.hasMoreElements()) {
        final String propertyName = propertyNames.nextElement();
        if (propertyName.startsWith(VISUALIZER_PROPERTY_NAMESPACE)) {
          if (propertyName.split(VISUALIZER_PROPERTY_NAMESPACE).length == 2) {
            result.put("viz." + propertyName.split(VISUALIZER_PROPERTY_NAMESPACE)[1].toLowerCase(),
                      p.getProperty(propertyName));
          }
        }
      }
    }
  }

  /**
   * Returns null unless all four values are known. The hash depends on the overridden app id, so
   * any worker of the same app in the same org, environment and runtime gets the same value.
   */
  @Nullable
  public String generateWorkerHash(String currentAppId) {
    final String overrideAppId = overrideAppId(currentAppId);
    final String orgId = getOrgId();
    final String envId = getEnvId();
    final String runtimeId = getRuntimeId();
    return orgId != null && envId != null && runtimeId != null && overrideAppId != null
        ? generateHash("MD5", orgId, envId, runtimeId, overrideAppId)
        : null;
  }

  /**
   * Feeds each element's bytes in the platform default charset into one digest, with no
   * separators, and returns uppercase hex; an MD5 digest gives 32 characters. An unknown algorithm
   * is logged and returns null.
   */
  @Nullable
  String generateHash(String algorithm, final String... elementsToHash) {
    try {
      final MessageDigest instance = MessageDigest.getInstance(algorithm);
      for (final String element : elementsToHash) {
        instance.update(element.getBytes());
      }
      return DatatypeConverter.printHexBinary(instance.digest());
    } catch (final NoSuchAlgorithmException e) {
      LOGGER.error("Failed to produce a hash", e);
    }
    return null;
  }

  /**
   * Computed once. If any of the three properties is missing at the first call, the result stays
   * null for the life of this object.
   */
  @Nullable
  public String getDeploymentHash() {
    if (!isDeploymentHashSet) {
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

  Path getMuleHome() {
    return muleHomeSupplier.get();
  }

  /**
   * This getter and the following path getters resolve the configured name inside the Mule logs
   * folder through getSafePath. Size and file-count values are returned as configured.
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

  public String getApiMetricLogFileName() {
    return getSafePath(getApiMetricLog().getFileName(), DEFAULT_API_METRIC_FILE_NAME);
  }

  public String getApiMetricLogFilePattern() {
    return getSafePath(getApiMetricLog().getFilePattern(), DEFAULT_API_METRIC_FILE_PATTERN);
  }

  public String getApiMetricLogFileSize() {
    return getApiMetricLog().getFileSize();
  }

  public String getApiMetricLogMaxFiles() {
    return getApiMetricLog().getMaxFiles();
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
   * The first MetricLog built is kept, and reset() does not clear it. A config set after the first
   * call therefore does not change the log settings.
   */
  public MetricLog getMetricLog() {
    if (metricLog == null) {
      metricLog = runtimeConfig != null && runtimeConfig.getMetricLog() != null ? runtimeConfig.getMetricLog()
          : new MetricLog(DEFAULT_METRIC_FILE_NAME, DEFAULT_METRIC_FILE_PATTERN, DEFAULT_MAX_FILE_SIZE, DEFAULT_MAX_NUM_FILES);
    }
    return metricLog;
  }

  /**
   * Same caching as getMetricLog, taking the log settings from the config's ApiMetrics, with
   * API-metric default names, 10 MB and 5 files.
   */
  public MetricLog getApiMetricLog() {
    if (apiMetricLog == null) {
      final ApiMetrics apiMetrics = getApiMetrics();
      apiMetricLog = apiMetrics != null && apiMetrics.getApiMetricLog() != null ? apiMetrics.getApiMetricLog()
          : new MetricLog(DEFAULT_API_METRIC_FILE_NAME, DEFAULT_API_METRIC_FILE_PATTERN, DEFAULT_MAX_FILE_SIZE, DEFAULT_MAX_NUM_FILES);
    }
    return apiMetricLog;
  }

  /**
   * Same caching, using the raw API metric log settings or raw defaults.
   */
  public MetricLog getRawApiMetricLog() {
    if (rawApiMetricLog == null) {
      final ApiMetrics apiMetrics = getApiMetrics();
      rawApiMetricLog =
          apiMetrics != null && apiMetrics.getRawApiMetricLog() != null ? apiMetrics.getRawApiMetricLog()
              : new MetricLog(DEFAULT_RAW_API_METRIC_FILE_NAME, DEFAULT_RAW_API_METRIC_FILE_PATTERN, DEFAULT_MAX_FILE_SIZE,
                  DEFAULT_MAX_NUM_FILES);
    }
    return rawApiMetricLog;
  }

  /**
   * Normalizing removes ".." steps before the prefix check. "app.log" stays under the logs folder,
   * while "../conf/x.log" ends up outside it, is logged as illegal and is replaced by the default
   * name. An absolute configured path passes only if it lies under the logs folder.
   */
  private String getSafePath(String configuredValue, String defaultValue) {
    final Path path = getMuleLogsPath().resolve(configuredValue).normalize();
    if (path.startsWith(getMuleLogsPath())) {
      return path.toString();
    }

    LOGGER.warn("Illegal configured value: " + configuredValue);
    return getMuleLogsPath().resolve(defaultValue).toString();
  }


  public boolean isHeaderInjectionDisabled() {
    return disableHeaderInjectionSupplier.get();
  }


  public ApiMetricsLevel getApiMetricsLevel() {
    return apiMetricsLevelSupplier.get();
  }

  /**
   * Should the raw api metrics be logged
   *
   * @return {@code true}  when both the premium tier is available and
   * either the system property is set to true or the cloud config has it set to true, {@code false} otherwise.
   */
  public boolean isRawApiMetricEnabled() {
    return isRawApiMetricEnabledSupplier.get();
  }


  /**
   * Should the api country metrics be logged
   *
   * @return false in any environment.
   */
  public boolean isApiCountryMetricEnabled() {
    return false;
  }

  public int getApiMetricsClientIpSamplingSize() {
    return apiMetricsClientIpSamplingSizeSupplier.get();
  }

  public int getApiMetricsPathSamplingSize() {
    return apiMetricsPathSamplingSizeSupplier.get();
  }

  public int getApiMetricsCountrySamplingSize() {
    return apiMetricsCountrySamplingSizeSupplier.get();
  }

  /**
   * Calling this builds and keeps the metric log settings and evaluates the resettable suppliers.
   * It should therefore run after setRuntimeConfig and setMuleMajorVersion, or the logged and kept
   * values reflect defaults.
   */
  public void logConfiguration() {
    LOGGER.info("Mode: {}", getDeploymentType());
    LOGGER.info("Premium tier: {}", isPremiumTier());
    LOGGER.info("Producer Name: {}", getClass().getPackage().getImplementationTitle());
    LOGGER.info("Producer Version: {}", getClass().getPackage().getImplementationVersion());

    LOGGER.info("Prebuffer max size: {}", getPrebufferMaxSize());
    LOGGER.info("Combiner max size: {}", getCombinerMaxSize());
    LOGGER.info("Aggregation time interval: {} ms", getAggregationTimeInterval());
    LOGGER.info("Aggregation Top N: {}", getAggregationTopN());

    LOGGER.info("Metric log file name: {} pattern: {} max size: {} max files: {}", getMetricLogFileName(),
                getMetricLogFilePattern(), getMetricLogFileSize(), getMetricLogMaxFiles());
    LOGGER.info("API Metric log file name: {} pattern: {} max size: {} max files: {}", getApiMetricLogFileName(),
                getApiMetricLogFilePattern(), getApiMetricLogFileSize(), getApiMetricLogMaxFiles());
    LOGGER.info("Raw API Metric log file name: {} pattern: {} max size: {} max files: {}", getRawApiMetricLogFileName(),
                getRawApiMetricLogFilePattern(), getRawApiMetricLogFileSize(), getRawApiMetricLogMaxFiles());

    LOGGER.info("Header Injection Enabled: {}", !isHeaderInjectionDisabled());
    LOGGER.info("API Metrics Level: {}", getApiMetricsLevel());
    LOGGER.info("Raw API Metrics Enabled: {}", isRawApiMetricEnabled());
    // Reports the pool size computed in getThreadPoolSize.
    LOGGER.info("Thread Pool Size: {}", getThreadPoolSize());
  }

  public boolean isRunning() {
    return isRunning;
  }

  /**
   * Only a change from running to stopped triggers reset(). Repeated false calls or a start do
   * nothing more than set the flag.
   */
  public void setRunning(boolean running) {
    if (this.isRunning && !running) {
      reset();
    }
    isRunning = running;
  }

  /**
   * Drops the runtime config before resetting the suppliers, so their next computation sees no
   * config. Cached ids, hashes and MetricLog objects are left as they are.
   */
  void reset() {
    LOGGER.debug("Reset");
    runtimeConfig = null;

    disableHeaderInjectionSupplier.reset();
    apiMetricsLevelSupplier.reset();
    isRawApiMetricEnabledSupplier.reset();
    isPremiumTierSupplier.reset();

    apiMetricsClientIpSamplingSizeSupplier.reset();
    apiMetricsPathSamplingSizeSupplier.reset();
    apiMetricsCountrySamplingSizeSupplier.reset();
  }


  public boolean isAgentStarted() {
    return isAgentStarted;
  }

  public void setAgentStarted(boolean agentStarted) {
    this.isAgentStarted = agentStarted;
  }


  /**
   * Returns the first line in UTF-8, or null when the file is missing, empty or unreadable. Read
   * errors are logged, not thrown.
   */
  @Nullable
  private static String readFirstLine(Path p) {
    if (p.toFile().exists()) {
      try {
        final List<String> lines = Files.readAllLines(p, StandardCharsets.UTF_8);
        if (lines.isEmpty()) {
          return null;
        }
        return lines.get(0);
      } catch (IOException e) {
        LOGGER.error("Failed to read file: " + p, e);
      }
    }
    return null;
  }


  public int getMuleMajorVersion() {
    return muleMajorVersion;
  }


  public void setMuleMajorVersion(int muleMajorVersion) {
    this.muleMajorVersion = muleMajorVersion;
  }

  /**
   * The set is keyed by the overridden id, so when fullDomain or MULE_APP_NAME is set, every app
   * id maps to the same entry.
   */
  public void setAppDeployed(String appId) {
    deployedApps.add(overrideAppId(appId));
  }

  /**
   * Removal uses the same overridden key as deployment, so undeploying any app id clears that
   * shared entry.
   */
  public void setAppUndeployed(String appId) {
    deployedApps.remove(overrideAppId(appId));
  }

  public boolean isAppDeployed(String appId) {
    return deployedApps.contains(overrideAppId(appId));
  }

  public boolean isPremiumTier() {
    return isPremiumTierSupplier.get();
  }

  /**
   * Uses a quarter of the available processors, rounded down, with a minimum of 1. For example, 8
   * processors give 2, and 3 processors give 0, raised to 1.
   */
  public int getThreadPoolSize() {
    return Math.max(1, Runtime.getRuntime().availableProcessors() / 4);
  }
}
