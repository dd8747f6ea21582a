// Stand-in for the API gateway runtime (Mule 4): the header naming the service a request is for behind a high density proxy.
package com.garletia.mule.runtime.gw.hdp.config;

public class HighDensityProxyConfiguration {

  public String getHdpServiceHeader() {
    return System.getProperty("anypoint.platform.hdp_service_header", "x-hdp-service");
  }
}
