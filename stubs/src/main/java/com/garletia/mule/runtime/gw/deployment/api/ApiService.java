// Stand-in for the API gateway runtime (Mule 4): the APIs the gateway serves, by application and flow, and for a high density proxy
// also by service.
package com.garletia.mule.runtime.gw.deployment.api;

import com.garletia.mule.runtime.gw.model.Api;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public class ApiService {

  private final Map<String, Api> apis = new ConcurrentHashMap<>();
  private final List<ApiDeploymentListener> listeners = new CopyOnWriteArrayList<>();

  /** The service is null for an API that is not behind a high density proxy. */
  public void deploy(String app, String flow, String service, Api api) {
    apis.put(app + "/" + flow + "/" + service, api);
    listeners.forEach(listener -> listener.onApiDeploymentSuccess(api));
  }

  public Optional<Api> find(String app, String flow) {
    return Optional.ofNullable(apis.get(app + "/" + flow + "/null"));
  }

  public Optional<Api> find(String app, String flow, Supplier<String> serviceSupplier) {
    Api api = apis.get(app + "/" + flow + "/" + serviceSupplier.get());
    return api != null ? Optional.of(api) : find(app, flow);
  }

  public void addDeploymentListener(ApiDeploymentListener listener) {
    listeners.add(listener);
  }
}
