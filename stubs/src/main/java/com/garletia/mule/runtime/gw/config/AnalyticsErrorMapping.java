// Stand-in for the API gateway runtime (Mule 4): the status code analytics report for an error type.
package com.garletia.mule.runtime.gw.config;

public class AnalyticsErrorMapping {

  private final String namespace;
  private final String identifier;
  private final Integer statusCode;

  public AnalyticsErrorMapping(String namespace, String identifier, Integer statusCode) {
    this.namespace = namespace;
    this.identifier = identifier;
    this.statusCode = statusCode;
  }

  public String getNamespace() {
    return namespace;
  }

  public String getIdentifier() {
    return identifier;
  }

  public Integer getStatusCode() {
    return statusCode;
  }
}
