// Stand-in for the API gateway runtime (Mule 4): the core extension that deploys APIs, with the platform client and the suppliers of
// notification listeners it registers in each application.
package com.garletia.mule.runtime.gw.deployment;

import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.metrics.GatewayMetricsAdapter;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.mule.runtime.api.notification.NotificationListener;

public class ApiDeploymentCoreExtension {

  private final ApiService apiService;
  private final ApiPlatformClient apiPlatformClient;
  private final GatewayMetricsAdapter metricsCollector;
  private final List<Supplier<NotificationListener<?>>> notificationListenerSuppliers = new CopyOnWriteArrayList<>();

  public ApiDeploymentCoreExtension(ApiService apiService, ApiPlatformClient apiPlatformClient,
                                    GatewayMetricsAdapter metricsCollector) {
    this.apiService = apiService;
    this.apiPlatformClient = apiPlatformClient;
    this.metricsCollector = metricsCollector;
  }

  public ApiService getApiService() {
    return apiService;
  }

  public ApiPlatformClient apiPlatformClient() {
    return apiPlatformClient;
  }

  public Optional<GatewayMetricsAdapter> metricsCollector() {
    return Optional.ofNullable(metricsCollector);
  }

  public List<Supplier<NotificationListener<?>>> getNotificationListenerSuppliers() {
    return notificationListenerSuppliers;
  }
}
