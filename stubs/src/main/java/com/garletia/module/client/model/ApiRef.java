// Stand-in for the API gateway runtime (Mule 3): the API a source belongs to on the platform.
package com.garletia.module.client.model;

public class ApiRef {

  private final Long apiId;
  private final Long versionId;
  private final String apiName;
  private final String apiVersion;
  private final boolean tracked;

  public ApiRef(Long apiId, Long versionId, String apiName, String apiVersion, boolean tracked) {
    this.apiId = apiId;
    this.versionId = versionId;
    this.apiName = apiName;
    this.apiVersion = apiVersion;
    this.tracked = tracked;
  }

  /** Whether analytics are collected for the API; false for no API. */
  public static boolean isTracked(ApiRef apiRef) {
    return apiRef != null && apiRef.tracked;
  }

  public Long getApiId() {
    return apiId;
  }

  public Long getVersionId() {
    return versionId;
  }

  public String getApiName() {
    return apiName;
  }

  public String getApiVersion() {
    return apiVersion;
  }
}
