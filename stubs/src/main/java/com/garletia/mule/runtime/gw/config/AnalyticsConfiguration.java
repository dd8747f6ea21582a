// Stand-in for the API gateway runtime (Mule 4): the gateway's analytics settings, read from system properties when created (the keys
// of the Mule 3 gateway where they exist, see README).
package com.garletia.mule.runtime.gw.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AnalyticsConfiguration {

  private static final String PREFIX = "anypoint.platform.analytics_";

  private static String property(String name, String defaultValue) {
    return System.getProperty(PREFIX + name, defaultValue);
  }

  private static boolean flag(String name, boolean defaultValue) {
    return Boolean.parseBoolean(property(name, String.valueOf(defaultValue)));
  }

  private static int number(String name, int defaultValue) {
    return Integer.parseInt(property(name, String.valueOf(defaultValue)));
  }

  private static File cacheFile(String name, String defaultName) {
    return new File(property(name, System.getProperty("mule.home") + "/.mule/" + defaultName));
  }

  public boolean isEnabled() {
    return flag("enabled", true);
  }

  public boolean isServiceMesh() {
    return flag("service_mesh", false);
  }

  public boolean loggingEnabled() {
    return flag("logging", false);
  }

  public boolean includeClientIp() {
    return flag("include_client_ip", true);
  }

  public boolean eventsToCloudEnabled() {
    return flag("events_to_cloud", true);
  }

  public boolean eventsThroughAgentEnabled() {
    return flag("events_through_agent", false);
  }

  public File getAnalyticsCacheFile() {
    return cacheFile("cache_file", "api-platform-analytics.db");
  }

  public File getAnalyticsPolicyViolationsCacheFile() {
    return cacheFile("policy_violations_file", "api-platform-analytics-policy-violations");
  }

  public int getCacheCapacity() {
    return number("cache_capacity", 50000);
  }

  public int getPolicyViolationsCacheCapacity() {
    return number("policy_violations_cache_capacity", 100000);
  }

  public int getPolicyViolationThreshold() {
    return number("policy_violations_threshold", 10000);
  }

  /** Seconds between two pushes of the cached events. */
  public int getPushFrequency() {
    return number("push_freq", 5);
  }

  public Collection<Integer> getOutagesStatusCodes() {
    List<Integer> codes = new ArrayList<>();
    for (String code : property("outage_status_codes", "503,504").split(",")) {
      codes.add(Integer.parseInt(code.trim()));
    }
    return codes;
  }

  public int getErrorMappingDefaultStatus() {
    return number("error_mapping_default_status", 500);
  }

  /** "NAMESPACE:IDENTIFIER=status" entries, comma separated, e.g. "HTTP:UNAUTHORIZED=401". */
  public Collection<AnalyticsErrorMapping> getErrorMapping() {
    List<AnalyticsErrorMapping> mappings = new ArrayList<>();
    for (String entry : property("error_mapping", "").split(",")) {
      if (!entry.isBlank()) {
        String[] type = entry.split("=")[0].split(":");
        mappings.add(new AnalyticsErrorMapping(type[0].trim(), type[1].trim(), Integer.valueOf(entry.split("=")[1].trim())));
      }
    }
    return mappings;
  }
}
