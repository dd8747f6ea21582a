// Stand-in for the API gateway runtime (Mule 4): what the platform says about tracking an API.
package com.garletia.mule.runtime.gw.model;

public class TrackingInfo {

  private final boolean tracked;
  private final String organizationId;
  private final Long legacyApiIdentifier;
  private final String exchangeAssetName;
  private final String productVersion;
  private final String instanceName;

  public TrackingInfo(boolean tracked, String organizationId, Long legacyApiIdentifier, String exchangeAssetName,
                      String productVersion, String instanceName) {
    this.tracked = tracked;
    this.organizationId = organizationId;
    this.legacyApiIdentifier = legacyApiIdentifier;
    this.exchangeAssetName = exchangeAssetName;
    this.productVersion = productVersion;
    this.instanceName = instanceName;
  }

  public boolean isTracked() {
    return tracked;
  }

  public String getOrganizationId() {
    return organizationId;
  }

  public Long getLegacyApiIdentifier() {
    return legacyApiIdentifier;
  }

  public String getExchangeAssetName() {
    return exchangeAssetName;
  }

  public String getProductVersion() {
    return productVersion;
  }

  public String getInstanceName() {
    return instanceName;
  }
}
