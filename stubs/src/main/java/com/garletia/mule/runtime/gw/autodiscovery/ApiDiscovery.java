// Stand-in for the API gateway runtime (Mule 4): finds the APIs an application declares: the API keys in its registry.
package com.garletia.mule.runtime.gw.autodiscovery;

import com.garletia.mule.runtime.gw.model.ApiKey;

import java.util.Collection;

import org.mule.runtime.api.artifact.Registry;

public class ApiDiscovery {

  public Collection<ApiKey> apiKeys(Registry registry) {
    return registry.lookupAllByType(ApiKey.class);
  }
}
