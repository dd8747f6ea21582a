/*
 * Accumulates one request's analytics data into an AnalyticsHttpEvent.Builder, which starts with
 * disposition PROCESSED and this host's name. withRequest and withResponse pull headers, sizes,
 * status and client IP out of the attribute objects through the injected factories and extractor.
 * withApi and withClient copy identifiers, and build() returns the finished event. The with-calls
 * set disjoint fields, so their order doesn't change the result, but isEdgeRequest only becomes
 * meaningful after withRequest has seen HTTP request attributes.
 */
package com.garletia.mule.runtime.gw.analytics.model;

import com.garletia.mule.runtime.gw.analytics.extractor.ClientIpExtractor;
import com.garletia.mule.runtime.gw.analytics.feedbackloop.EdgeRequestDetector;
import com.garletia.mule.runtime.gw.api.analytics.AnalyticsHttpEvent;
import com.garletia.mule.runtime.gw.api.analytics.PolicyViolation;
import com.garletia.mule.runtime.gw.api.analytics.RequestDisposition;
import com.garletia.mule.runtime.gw.api.client.Client;
import com.garletia.mule.runtime.gw.model.Api;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Optional;
import java.util.OptionalLong;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.notification.EnrichedServerNotification;
import org.mule.runtime.api.notification.IntegerAction;
import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.HttpConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds Analytics events for a given request. Capable to identify request edges and to store timestamps.
 */
public class AnalyticsHttpEventBuilder implements AnalyticsEventBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(AnalyticsHttpEventBuilder.class);
    /**
     * Prints epoch milliseconds as full ISO date-time text with milliseconds and a zone offset,
     * using the default zone because none is set on the formatter.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = ISODateTimeFormat.dateTime();
    /**
     * Header names are looked up in lowercase, so they match only headers stored under lowercase
     * keys.
     */
    private static final String CONTENT_LENGTH_LOWER = "Content-Length".toLowerCase();
    private static final String USER_AGENT_LOWER = "User-Agent".toLowerCase();
    private static final String VIA_HEADER = "Via".toLowerCase();
    /**
     * Resolved once when the class loads and shared by every builder. It stays null if the local
     * host name can't be resolved, and events then carry a null host id.
     */
    private static String hostname = getHostname();

    /**
     * Each builder instance wraps its own event builder, so one instance serves a single event.
     */
    private final AnalyticsHttpEvent.Builder httpEvent;
    private final EdgeRequestDetector edgeRequestDetector;
    private final HttpRequestAttributesFactory httpRequestAttributesFactory;
    private final HttpResponseAttributesFactory httpResponseAttributesFactory;
    private final ClientIpExtractor clientIpExtractor;
    private final ErrorStatusCodeMapper mapper;
    private String apiDescription;
    /**
     * Stays null until withRequest sees HTTP request attributes. The LazyValue defers the
     * Via-header check until isEdgeRequest is first called.
     */
    private LazyValue<Boolean> isEdgeRequest;


    public AnalyticsHttpEventBuilder(EdgeRequestDetector edgeRequestDetector,
                                     HttpRequestAttributesFactory httpRequestAttributesFactory,
                                     HttpResponseAttributesFactory httpResponseAttributesFactory,
                                     ClientIpExtractor clientIpExtractor,
                                     ErrorStatusCodeMapper mapper) {
        this.edgeRequestDetector = edgeRequestDetector;
        this.httpRequestAttributesFactory = httpRequestAttributesFactory;
        this.httpResponseAttributesFactory = httpResponseAttributesFactory;
        this.clientIpExtractor = clientIpExtractor;
        this.mapper = mapper;
        this.httpEvent = AnalyticsHttpEvent.builder();
        // PROCESSED is the default; withPolicyViolation is the only call that changes it, to
        // BLOCKED.
        httpEvent.withRequestDisposition(RequestDisposition.PROCESSED);
        httpEvent.withHostId(hostname);
    }

    /**
     * Catches only UnknownHostException and logs it at error level; since this runs from the
     * static initializer, that happens at most once.
     */
    private static String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            LOGGER.error("Local hostname could not be retrieved. Analytics events will not include it", e);
        }
        return null;
    }

    @Override
    public AnalyticsHttpEvent build() {
        return httpEvent.build();
    }

    @Override
    public AnalyticsHttpEventBuilder withApi(Api api) {
        // Kept for getApiDescription, which returns null until this runs.
        apiDescription = api.toString();
        // The version id comes from the Api key, while the name, version, instance, legacy api id
        // and organization come from its tracking info.
        httpEvent.withApiVersionId(api.getKey().id());
        httpEvent.withApiName(api.getTrackingInfo().getExchangeAssetName());
        httpEvent.withApiVersion(api.getTrackingInfo().getProductVersion());
        httpEvent.withInstanceName(api.getTrackingInfo().getInstanceName());
        httpEvent.withApiId(api.getTrackingInfo().getLegacyApiIdentifier());
        httpEvent.withOrgId(api.getTrackingInfo().getOrganizationId());
        return this;
    }

    @Override
    public AnalyticsHttpEventBuilder withRequest(OptionalLong payloadLength, TypedValue<Object> requestAttributes) {
        // When the factory returns empty, no request field is set and isEdgeRequest stays false.
        httpRequestAttributesFactory.from(requestAttributes)
                .ifPresent(httpRequestAttributes -> {
                    httpEvent.withUserAgent(httpRequestAttributes.getHeaders().get(USER_AGENT_LOWER));
                    httpEvent.withRequestBytes(payloadBytes(payloadLength, httpRequestAttributes.getHeaders()));
                    httpEvent.withPath(httpRequestAttributes.getRequestUri());
                    httpEvent.withVerb(httpRequestAttributes.getMethod());
                    httpEvent.withClientIp(clientIpExtractor.extractClientIp(httpRequestAttributes));
                    // All Via header values are passed, not only the first.
                    isEdgeRequest = new LazyValue<>(() -> edgeRequestDetector.isEdgeRequest(
                            httpRequestAttributes.getHeaders().getAll(VIA_HEADER)));
                });
        return this;
    }

    @Override
    public AnalyticsHttpEventBuilder withId(String id) {
        httpEvent.withEventId(id);
        return this;
    }

    @Override
    public AnalyticsHttpEventBuilder withMuleAppName(String muleAppName) {
        httpEvent.withMuleAppName(muleAppName);
        return this;
    }

    @Override
    public AnalyticsHttpEventBuilder withFlowName(String flowName) {
        httpEvent.withFlowName(flowName);
        return this;
    }

    @Override
    public AnalyticsHttpEventBuilder withReceivedTimestamp(long timestamp) {
        httpEvent.withReceivedTs(DATE_TIME_FORMATTER.print(timestamp));
        return this;
    }

    @Override
    public AnalyticsHttpEventBuilder withRepliedTimestamp(long timestamp) {
        httpEvent.withRepliedTs(DATE_TIME_FORMATTER.print(timestamp));
        return this;
    }

    @Override
    public AnalyticsHttpEventBuilder withPolicyViolation(PolicyViolation policyViolation) {
        httpEvent.withPolicyViolation(policyViolation);
        httpEvent.withRequestDisposition(RequestDisposition.BLOCKED);
        return this;
    }


    @Override
    public AnalyticsHttpEventBuilder withResponse(OptionalLong payloadLength,
                                                  TypedValue<Object> attributes,
                                                  EnrichedServerNotification notification) {

        // HTTP response attributes, when present, supply the status code and the response size.
        // Otherwise the notification action decides: 805 records 200 OK, 806 asks the
        // ErrorStatusCodeMapper, and any other action leaves the status code unset.
        Optional<HttpResponseAttributes> responseAttributes = httpResponseAttributesFactory.from(attributes);
        IntegerAction action = notification.getAction();

        if (responseAttributes.isPresent()) {
            HttpResponseAttributes httpResponseAttributes = responseAttributes.get();
            httpEvent.withStatusCode(httpResponseAttributes.getStatusCode());
            httpEvent.withResponseBytes(payloadBytes(payloadLength, httpResponseAttributes.getHeaders()));
        } else if (new IntegerAction(805).equals(action)) {
            httpEvent.withStatusCode(HttpConstants.HttpStatus.OK.getStatusCode());
        } else if (new IntegerAction(806).equals(action)) {
            httpEvent.withStatusCode(mapper.code(notification));
        }
        return this;
    }

    @Override
    public AnalyticsHttpEventBuilder withClient(Client client) {
        httpEvent.withClientId(client.id());
        httpEvent.withApplicationName(client.name());
        return this;
    }

    @Override
    public boolean isEdgeRequest() {
        // False when withRequest never set the lazy value; otherwise the detector runs on the
        // first call.
        return isEdgeRequest != null && isEdgeRequest.get();
    }

    @Override
    public String getApiDescription() {
        return apiDescription;
    }

    /**
     * Prefers the explicit payload length, then the Content-Length header, else -1. For example, a
     * length of 3000000000 exceeds int range, so Math.toIntExact throws and -1 is returned; a
     * header "12 " with a trailing space fails parseInt and also gives -1.
     */
    private int payloadBytes(OptionalLong payloadLength, MultiMap<String, String> headers) {
        try {
            if (payloadLength.isPresent()) {
                return Math.toIntExact(payloadLength.getAsLong());
            } else if (headers.containsKey(CONTENT_LENGTH_LOWER)) {
                return Integer.parseInt(headers.get(CONTENT_LENGTH_LOWER));
            } else {
                return -1;
            }
        } catch (ArithmeticException | NumberFormatException e) {
            LOGGER.debug("Unexpected error when trying to calculate payload size: {}", e.getMessage());
            // Errors when determining length should not fail the event or create other any issue, -1 means no payload bytes were processed
            return -1;
        }
    }
}
