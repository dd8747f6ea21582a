package com.garletia.mule.runtime.gw.analytics;

import com.garletia.mule.runtime.gw.analytics.cache.AnalyticsEventCacheManager;
import com.garletia.mule.runtime.gw.analytics.extractor.EnrichedServerNotificationExtractor;
import com.garletia.mule.runtime.gw.analytics.logger.AnalyticsEventLogger;
import com.garletia.mule.runtime.gw.api.events.collector.service.EventsCollectorService;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.metrics.GatewayMetricsAdapter;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one event handler per artifact, writing to the caches the cache manager makes available.
 */
public class AnalyticsEventHandlerManager {

    private final ApiService apiService;
    private final AnalyticsEventCacheManager cacheManager;
    private final EventsCollectorService eventsCollectorService;
    private final boolean loggingEnabled;
    private final Optional<GatewayMetricsAdapter> metricsCollector;
    private final Map<String, AnalyticsEventHandler> handlers = new ConcurrentHashMap<>();

    /**
     * Under a service mesh the agent's caches are the cloud caches (see AnalyticsEventCacheManager),
     * so the handlers write to them once; nothing else here depends on it.
     */
    public AnalyticsEventHandlerManager(ApiService apiService, AnalyticsEventCacheManager cacheManager,
                                        EventsCollectorService eventsCollectorService, boolean isServiceMesh,
                                        boolean loggingEnabled, Optional<GatewayMetricsAdapter> metricsCollector) {
        this.apiService = apiService;
        this.cacheManager = cacheManager;
        this.eventsCollectorService = eventsCollectorService;
        this.loggingEnabled = loggingEnabled;
        this.metricsCollector = metricsCollector;
    }

    /**
     * The artifact's handler, made on first call.
     */
    public AnalyticsEventHandler create(String artifactName) {
        return handlers.computeIfAbsent(artifactName, name -> new AnalyticsEventHandler(name, apiService,
                new EnrichedServerNotificationExtractor(),
                new AnalyticsEventDispatcher(cacheManager.getAvailableRegularCaches(), cacheManager.getAvailablePolicyViolationsCache()),
                eventsCollectorService, metricsCollector, new AnalyticsEventLogger(loggingEnabled)));
    }

    public void remove(String artifactName) {
        handlers.remove(artifactName);
    }
}
