// Stand-in for the API gateway runtime (Mule 4): an API the gateway manages.
package com.garletia.mule.runtime.gw.model;

public class Api {

  private final ApiKey key;
  private final TrackingInfo trackingInfo;

  public Api(ApiKey key, TrackingInfo trackingInfo) {
    this.key = key;
    this.trackingInfo = trackingInfo;
  }

  public ApiKey getKey() {
    return key;
  }

  public TrackingInfo getTrackingInfo() {
    return trackingInfo;
  }

  @Override
  public String toString() {
    return "Api[" + key + ", " + trackingInfo.getExchangeAssetName() + " " + trackingInfo.getProductVersion() + "]";
  }
}
