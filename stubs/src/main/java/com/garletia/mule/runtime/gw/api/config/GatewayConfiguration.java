// Stand-in for the API gateway runtime (Mule 4): the gateway's settings for its platform client, read from system properties.
package com.garletia.mule.runtime.gw.api.config;

public class GatewayConfiguration {

  public PlatformClientConfiguration platformClient() {
    return new PlatformClientConfiguration();
  }

  public static class PlatformClientConfiguration {

    public boolean backoffEnabled() {
      return Boolean.parseBoolean(System.getProperty("anypoint.platform.backoff_enabled", "true"));
    }

    /** The statuses the platform answers with during an outage. */
    public Integer[] getOutagesStatusCodes() {
      return new Integer[] {502, 503, 504};
    }
  }
}
