/*
 * Builds one analytics HTTP event per request from a pair of server notifications. startEvent
 * creates a builder for a tracked API resolved from the app and flow, storing it under an event-id
 * and flow key. finishEvent removes the builder with the same key and adds the response, the
 * client and any pending policy violation. It then logs, dispatches and reports the event to
 * metrics. A finish notification with no matching builder does nothing.
 */
package com.garletia.mule.runtime.gw.analytics;

import com.garletia.mule.runtime.gw.analytics.extractor.ClientIpExtractor;
import com.garletia.mule.runtime.gw.analytics.extractor.DefaultClientIpExtractor;
import com.garletia.mule.runtime.gw.analytics.extractor.EnrichedServerNotificationExtractor;
import com.garletia.mule.runtime.gw.analytics.extractor.NoopClientIpExtractor;
import com.garletia.mule.runtime.gw.analytics.feedbackloop.EdgeRequestDetector;
import com.garletia.mule.runtime.gw.analytics.feedbackloop.FeedbackLoopDDOSHeaderInjector;
import com.garletia.mule.runtime.gw.analytics.logger.AnalyticsEventLogger;
import com.garletia.mule.runtime.gw.analytics.model.AnalyticsEventBuilder;
import com.garletia.mule.runtime.gw.analytics.model.AnalyticsHttpEventBuilder;
import com.garletia.mule.runtime.gw.analytics.model.ErrorStatusCodeMapper;
import com.garletia.mule.runtime.gw.analytics.model.HttpRequestAttributes;
import com.garletia.mule.runtime.gw.analytics.model.HttpRequestAttributesFactory;
import com.garletia.mule.runtime.gw.analytics.model.HttpResponseAttributesFactory;
import com.garletia.mule.runtime.gw.api.analytics.AnalyticsHttpEvent;
import com.garletia.mule.runtime.gw.api.events.collector.service.EventsCollectorService;
import com.garletia.mule.runtime.gw.config.AnalyticsConfiguration;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.hdp.config.HighDensityProxyConfiguration;
import com.garletia.mule.runtime.gw.metrics.GatewayMetricsAdapter;
import com.garletia.mule.runtime.gw.model.Api;

import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.notification.EnrichedServerNotification;
import org.mule.runtime.api.util.MultiMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsEventHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(AnalyticsEventHandler.class);

  private final String muleAppName;
  private final ApiService apiService;
  private final AnalyticsEventDispatcher eventDispatcher;
  private final EnrichedServerNotificationExtractor extractor;
  /**
   * Pending builders are held in a concurrent map. An entry lives from startEvent until
   * finishEvent for the same key, and removing it in finishEvent lets only one caller complete the
   * event.
   */
  private final Map<String, AnalyticsEventBuilder> eventBuilders;
  private final EventsCollectorService eventsCollectorService;
  private final AnalyticsEventLogger eventLogger;

  private final HttpRequestAttributesFactory httpRequestAttributesFactory;
  private final HttpResponseAttributesFactory httpResponseAttributesFactory;
  private final EdgeRequestDetector edgeRequestDetector;
  private final ClientIpExtractor clientIpExtractor;

  /**
   * When this is empty, dispatched events are not reported to metrics.
   */
  private Optional<GatewayMetricsAdapter> metricsCollector;
  private ErrorStatusCodeMapper errorStatusCodeMapper;

  private final FeedbackLoopDDOSHeaderInjector headerInjector = new FeedbackLoopDDOSHeaderInjector();
  private final HighDensityProxyConfiguration hdpConfiguration = new HighDensityProxyConfiguration();


  public AnalyticsEventHandler(String muleAppName, ApiService apiService, EnrichedServerNotificationExtractor extractor,
                               AnalyticsEventDispatcher eventDispatcher, EventsCollectorService eventsCollectorService,
                               Optional<GatewayMetricsAdapter> metricsCollector, AnalyticsEventLogger eventLogger) {
    this.eventBuilders = new ConcurrentHashMap<>();
    this.httpRequestAttributesFactory = new HttpRequestAttributesFactory();
    this.httpResponseAttributesFactory = new HttpResponseAttributesFactory();
    this.edgeRequestDetector = new EdgeRequestDetector();
    this.muleAppName = muleAppName;
    this.apiService = apiService;
    this.extractor = extractor;
    this.eventDispatcher = eventDispatcher;
    this.eventsCollectorService = eventsCollectorService;
    // A fresh configuration is read here only to choose the client IP extractor and build the
    // error status mapper.
    AnalyticsConfiguration configuration = new AnalyticsConfiguration();
    // When client IP inclusion is off, the no-op extractor is used.
    this.clientIpExtractor = configuration.includeClientIp()
        ? new DefaultClientIpExtractor()
        : new NoopClientIpExtractor();
    this.metricsCollector = metricsCollector;
    this.eventLogger = eventLogger;
    this.errorStatusCodeMapper = new ErrorStatusCodeMapper(configuration);
  }

  public void startEvent(EnrichedServerNotification notification) {
    // A repeated start for an existing key is ignored, which keeps the first builder and its
    // received timestamp.
    if (!eventBuilders.containsKey(key(notification, extractor.flow(notification)))) {
      String flow = extractor.flow(notification);
      Optional<Api> api = findApi(flow, notification);
      if (api.isPresent()) {
        // Untracked or unresolved APIs get no builder, so the matching finishEvent emits nothing.
        if (api.get().getTrackingInfo().isTracked()) {
          LOGGER.debug("Processing Message Received Notification for '{}'", api.get().getKey());
          // The payload length may be unknown, so the builder takes an OptionalLong rather than a
          // number.
          OptionalLong payloadLength = notification.getEvent().getMessage().getPayload().getByteLength();
          AnalyticsEventBuilder eventBuilder = new AnalyticsHttpEventBuilder(edgeRequestDetector, httpRequestAttributesFactory, httpResponseAttributesFactory, clientIpExtractor, errorStatusCodeMapper)
              .withMuleAppName(muleAppName)
              .withFlowName(flow)
              .withId(extractor.eventId(notification))
              .withApi(api.get())
              .withReceivedTimestamp(notification.getTimestamp())
              .withRequest(payloadLength, notification.getEvent().getMessage().getAttributes());
          eventBuilders.put(key(notification, flow), eventBuilder);
        }
      }
    }
  }

  /**
   * Resolves the API by app name and flow, passing a supplier that yields the high density proxy
   * service name or null.
   */
  private Optional<Api> findApi(String flow, EnrichedServerNotification notification) {
    // The service name, if any, comes from the high density proxy service header of the request
    return apiService.find(muleAppName, flow, () -> {
      TypedValue<Object> attributes = notification.getEvent().getMessage().getAttributes();
      Optional<MultiMap<String, String>> headers = httpRequestAttributesFactory.from(attributes).map(HttpRequestAttributes::getHeaders);
      String service = null;
      String serviceHeader = hdpConfiguration.getHdpServiceHeader();
      // The service stays null when the attributes are not HTTP request attributes or the header
      // is missing.
      if ( headers.isPresent() && headers.get().containsKey(serviceHeader)) {
        service = headers.get().get(serviceHeader);
      }
      return service;
    });
  }

  public void finishEvent(EnrichedServerNotification notification) {
    // remove both fetches and claims the builder, so a second finish for the same key finds null.
    AnalyticsEventBuilder eventBuilder = eventBuilders.remove(key(notification, extractor.flow(notification)));

    if (eventBuilder != null) {
      LOGGER.debug("Processing Message Response Notification for '{}'", eventBuilder.getApiDescription());

      OptionalLong payloadLength = notification.getEvent().getMessage().getPayload().getByteLength();
      TypedValue<Object> attributes = notification.getEvent().getMessage().getAttributes();
      eventBuilder.withResponse(payloadLength, attributes, notification)
          .withRepliedTimestamp(notification.getTimestamp());
      extractor.client(notification).ifPresent(eventBuilder::withClient);

      // Extra violation data is cleared for every finished event. The violation itself is removed
      // and attached only when one exists.
      eventsCollectorService.removeExtraViolationData(extractor.eventId(notification));
      eventsCollectorService.removePolicyViolation(extractor.eventId(notification)).ifPresent(policyViolation -> {
        eventBuilder.withPolicyViolation(policyViolation);
        // Only edge requests get the feedback-loop DDoS header injected into their response
        // attributes.
        if (eventBuilder.isEdgeRequest()) {
          this.headerInjector.injectHeader(attributes.getValue(), policyViolation);
        }
      });

      // The event is logged before it is dispatched and counted in metrics.
      AnalyticsHttpEvent event = eventBuilder.build();
      eventLogger.logEvent(event);
      dispatchEvent(event, attributes.getValue());
    }
  }

  void dispatchEvent(AnalyticsHttpEvent event, Object attributes) {
    eventDispatcher.dispatch(event);

    metricsCollector.ifPresent(gatewayMetricsAdapter -> gatewayMetricsAdapter.requestReceived(event));
  }

  /**
   * For example, event id "abc" in flow "main" gives the key "abc-main".
   */
  private String key(EnrichedServerNotification notification, String flow) {
    return extractor.eventId(notification) + "-" + flow;
  }

}
