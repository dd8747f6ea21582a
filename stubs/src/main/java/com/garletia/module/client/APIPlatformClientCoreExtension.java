// Stand-in for the API gateway runtime (Mule 3): the core extension holding the API platform client, null until it is connected.
package com.garletia.module.client;

public class APIPlatformClientCoreExtension {

  private final APIPlatformRestClient restClient;

  public APIPlatformClientCoreExtension(APIPlatformRestClient restClient) {
    this.restClient = restClient;
  }

  public APIPlatformRestClient getRestClient() {
    return restClient;
  }
}
