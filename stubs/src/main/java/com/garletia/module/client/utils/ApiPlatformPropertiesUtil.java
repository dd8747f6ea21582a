// Stand-in for the API gateway runtime (Mule 3): the platform settings; the analytics URI is the system property
// anypoint.platform.analytics_base_uri, and without it the gateway runs in local mode.
package com.garletia.module.client.utils;

public class ApiPlatformPropertiesUtil {

  public static final String ANALYTICS_BASE_URI = "anypoint.platform.analytics_base_uri";

  public static String getAnalyticsUri() {
    return System.getProperty(ANALYTICS_BASE_URI);
  }
}
