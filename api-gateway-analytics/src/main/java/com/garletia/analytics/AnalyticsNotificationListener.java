/*
 * Turns the pair of server notifications for one HTTP message into an analytics event and routes
 * it to one of two queues. A start notification for an http or https source of a tracked API
 * builds an HttpEvent and stores it on the message as an invocation property. The matching end
 * notification reads that event back, fills in status, reply time, response size and client data,
 * and enqueues it. Blocked requests go to the policy violations queue only while the per-policy
 * counter stays within its threshold. Subclasses decide which notifications count as start or end,
 * and supply the flow, source URI and policy details.
 */
package com.garletia.analytics;

import com.garletia.analytics.utils.AnalyticsPropertiesUtil;
import com.garletia.gateway.logging.ArtifactAwareLogger;
import com.garletia.gateway.message.GatewayMessageUtils;
import com.garletia.module.client.APIPlatformClientCoreExtension;
import com.garletia.module.client.APIPlatformRestClient;
import com.garletia.module.client.model.ApiRef;
import com.garletia.module.client.model.HttpEvent;
import com.garletia.module.client.model.HttpEventBuilder;
import com.garletia.module.client.model.PolicyViolation;
import com.garletia.module.client.model.PolicyViolationOutcome;
import com.garletia.module.client.model.RequestDisposition;
import com.garletia.module.endpoint.GatewayMessageSource;

import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.context.notification.ServerNotification;
import org.mule.modules.oauth2.provider.token.AccessTokenStoreHolder;
import org.mule.util.StringUtils;

/**
 * Subclasses bind T to a concrete notification type. The queues and threshold are supplied by the
 * caller, and this class only ever adds to them.
 */
public abstract class AnalyticsNotificationListener<T extends ServerNotification> {

    /**
     * One logger per application context. The weak keys let an entry go once its MuleContext is no
     * longer referenced anywhere else. Notifications of several messages reach it from their own
     * threads, so it is synchronized.
     */
    protected static Map<MuleContext, Log> appLogs = Collections.synchronizedMap(new WeakHashMap<MuleContext, Log>());
    /**
     * Invocation property key that carries the event from the start notification to the end
     * notification of the same message. If it is already present at start, no second event is
     * built.
     */
    public static final String HTTP_EVENT_PROPERTY_NAME = "__httpEvent";

    /**
     * Receives events with a PROCESSED disposition.
     */
    protected final Queue<HttpEvent> queue;
    /**
     * Receives events with a BLOCKED disposition, but only while their policy's count is within
     * the threshold.
     */
    protected final Queue<HttpEvent> policyViolationsQueue;
    protected final PolicyViolationsThreshold policyViolationsThreshold;
    protected final APIPlatformClientCoreExtension clientCoreExtension;
    protected final APIPlatformRestClient restClient;

    /**
     * Joda ISO date-time printer with milliseconds and zone offset, used for both the received and
     * the replied timestamps.
     */
    protected DateTimeFormatter dateTimeFormatter = ISODateTimeFormat.dateTime();
    /**
     * Group 1 takes everything before the first slash, and may be empty. Because the second (.*)
     * is greedy, group 2 runs up to the last colon. For "name/addr:port", group 2 is "addr". An
     * address without a slash does not match.
     */
    protected static final Pattern REMOTE_ADDRESS_PATTERN = Pattern.compile("([^/]*)/(.*):(.*)");
    protected static final String X_FORWARDED_FOR = "X-Forwarded-For";
    protected static final String IP_SEPARATOR = ",";

    /**
     * Read once at construction and null if the client call failed, so every event built by this
     * listener then carries a null org id.
     */
    protected String orgId;
    protected Log defaultLogger;
    protected MuleContext muleContext;

    public AnalyticsNotificationListener(
        MuleContext muleContext,
        Queue<HttpEvent> queue,
        Queue<HttpEvent> policyViolationsQueue,
        PolicyViolationsThreshold policyViolationsThreshold,
        APIPlatformClientCoreExtension clientCoreExtension) {
        // In the methods below, this logger is only used for level checks; the actual messages are
        // written to the per-context logger from appLogs.
        defaultLogger = new ArtifactAwareLogger(getClass(), muleContext.getExecutionClassLoader());
        this.queue = queue;
        this.policyViolationsQueue = policyViolationsQueue;
        this.policyViolationsThreshold = policyViolationsThreshold;
        this.clientCoreExtension = clientCoreExtension;
        this.restClient = clientCoreExtension.getRestClient();
        this.muleContext = muleContext;
        // A failure to fetch the org id does not stop construction.
        try {
            this.orgId = this.restClient.getOrgId();
        } catch (Exception e) {
            this.orgId = null;
        }
    }

    /**
     * Entry point for every notification. A start notification is handled only if its source
     * resolves and has an http or https scheme. An end notification is handled without those
     * checks. Notifications that are neither start nor end are ignored.
     */
    protected void processNotification(T notification) {
        FlowConstruct flow = getFlowConstructFromNotification(notification);
        ClassLoader executionClassLoader = muleContext.getExecutionClassLoader();

        // Lazily creates the logger for this context on first use.
        if (!appLogs.containsKey(muleContext)) {
            appLogs.put(muleContext, new ArtifactAwareLogger(this.getClass(), executionClassLoader));
        }
        Log currentAppLog = appLogs.get(muleContext);
        MuleMessage message = (MuleMessage) notification.getSource();

        if (isStartNotification(notification)) {

            String scheme;
            // A null source means no gateway source matches this flow and URI, so no event is
            // built and the end notification later finds nothing to complete.
            GatewayMessageSource sourceForEvent = GatewayMessageSource.findSourceForFlowConstruct(flow, getSourceURIFromNotification(notification), muleContext);
            if (sourceForEvent == null) {
                if (defaultLogger.isTraceEnabled() && flow != null) {
                    currentAppLog.trace("Unable to retrieve source for flow " + flow.getName() + ". Skipping analytics.");
                }
                return;
            }
            scheme = sourceForEvent.getSourceURI().getScheme();
            // Any other scheme, such as vm or jms, returns here and produces no event.
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                if (defaultLogger.isTraceEnabled()) {
                    currentAppLog.trace("Source " + sourceForEvent.getSourceURI() + " scheme is not supported for analytics. Only http and https schemes are allowed. Skipping analytics");
                }
                return;
            }

            processStartNotification(notification,
                sourceForEvent, message, currentAppLog);
        } else if (isEndNotification(notification)) {
            processEndNotification(notification, message, currentAppLog);
        }
    }

    /**
     * Builds at most one event per message: if the property is already set, a repeated start
     * notification is ignored. APIs that are not tracked produce no event.
     */
    protected void processStartNotification(ServerNotification notification,
                                            GatewayMessageSource sourceForEvent,
                                            MuleMessage message,
                                            Log currentAppLog) {
        HttpEvent httpEvent = message.getInvocationProperty(HTTP_EVENT_PROPERTY_NAME);

        if (httpEvent != null) {
            return;
        }

        if (defaultLogger.isDebugEnabled()) {
            currentAppLog.debug("Processing Message Received notification related to source '" + sourceForEvent.getSourceURI() + "'");
        }

        ApiRef apiRef = restClient.getApiRef(sourceForEvent);
        if (!ApiRef.isTracked(apiRef)) {
            if (defaultLogger.isTraceEnabled()) {
                currentAppLog.trace("Unable to retrieve tracked API reference for source '" + sourceForEvent.getSourceURI() + "'. Skipping the generation of an HttpEvent.");
            }
            return;
        }

        // Any failure while building drops the event for this message, for example a non-numeric
        // Content-Length that Integer.parseInt rejects. A missing Content-Length becomes -1.
        // Because no property is set in that case, the end notification does nothing.
        try {
            HttpEventBuilder httpEventBuilder = HttpEventBuilder.create()
                .setUserAgent(message.getInboundProperty("User-Agent"))
                .setApiId(apiRef.getApiId())
                .setApiVersionId(apiRef.getVersionId())
                .setOrgId(orgId)
                .setReceivedTs(dateTimeFormatter.print(notification.getTimestamp()))
                .setRequestBytes(Integer.parseInt(extractContentLength(message)))
                .setPath(message.getInboundProperty("http.request.path"))
                .setVerb(message.getInboundProperty("http.method"))
                .setApiName(apiRef.getApiName())
                .setApiVersion(apiRef.getApiVersion())
                .setEventId(message.getUniqueId());

            // The client IP is collected only when configuration enables it. A failure there is
            // logged and leaves the IP unset, but the event is still built.
            if(AnalyticsPropertiesUtil.includeClientIp()){
                try {
                    httpEventBuilder.setClientIp(extractClientIp(message));
                } catch (Exception e) {
                    currentAppLog.warn("Error extracting client IP from request, client IP will be empty. Reason: " + e.getMessage());
                }
            }

            httpEvent = httpEventBuilder.build();
            if (defaultLogger.isDebugEnabled()) {
                currentAppLog.debug("New Message Received notification related to source '" + sourceForEvent.getSourceURI() + "'. Event details: " + httpEvent);
            }

            // Stored on the message so that the end notification for the same message can complete
            // it.
            message.setInvocationProperty(HTTP_EVENT_PROPERTY_NAME, httpEvent);
        } catch (Exception e) {
            currentAppLog.warn("Error collecting analytics for source " + sourceForEvent.getSourceURI() + ". Analytics event is dropped.");
        }
    }

    /**
     * Completes the event built at start, then routes it. A policy violation goes through the
     * threshold check; anything else is marked PROCESSED and added to the main queue. If no event
     * is stored on the message, nothing happens.
     */
    protected void processEndNotification(T notification, MuleMessage message, Log currentAppLog) {
        HttpEvent httpEvent = message.getInvocationProperty(HTTP_EVENT_PROPERTY_NAME);

        try {
            if (httpEvent != null) {
                if (defaultLogger.isDebugEnabled()) {
                    currentAppLog.debug("Processing Message Response notification related to api '" + httpEvent.getApiId() + "'");
                }

                // A missing http.status yields 200. The status must be set before
                // isPolicyViolation runs, because that method reads the status from the event
                // stored on the message.
                int statusCode = Integer.parseInt(extractStatusCode(message));
                httpEvent.setStatusCode(statusCode);
                httpEvent.setRepliedTs(dateTimeFormatter.print(notification.getTimestamp()));
                // The response size prefers the outbound Content-Length, then the length of a
                // String payload, and is otherwise -1.
                httpEvent.setResponseBytes(Integer.parseInt(extractOutboundContentLength(message)));
                httpEvent.setClientId(extractClientId(message));
                // The application name comes from the _clientName invocation property and may be
                // null.
                httpEvent.setApplicationName(message.getInvocationProperty("_clientName"));

                if (isPolicyViolation(message)) {
                    processPolicyViolation(currentAppLog, httpEvent, getPolicyId(notification), getPolicyName(notification));
                } else {
                    httpEvent.setRequestDisposition(RequestDisposition.PROCESSED);
                    queue.add(httpEvent);
                    if (currentAppLog.isTraceEnabled()) {
                        currentAppLog.trace("Adding event to the analytics queue. Event details: " + httpEvent);
                    }
                }

                if (defaultLogger.isDebugEnabled()) {
                    URI sourceURIFromNotification = getSourceURIFromNotification(notification);

                    String uriMessage = sourceURIFromNotification == null ? "" : " and uri " + sourceURIFromNotification;
                    currentAppLog.debug("New Message Response notification related to api '" + httpEvent.getApiId() + uriMessage + "'. Event details: " + httpEvent);
                }
            }
        } catch (Exception e) {
            // A parse or queueing failure drops this event; it is not re-added to either queue.
            currentAppLog.warn("Error collecting analytics for api " + httpEvent.getApiId() + getSourceUriMessage(notification) + ". Analytics event is dropped.");
        }
    }

    /**
     * Returns " and uri X" when the notification has a source URI, otherwise an empty string.
     */
    private String getSourceUriMessage(T notification) {
        URI sourceURIFromNotification = getSourceURIFromNotification(notification);
        return sourceURIFromNotification == null ? "" : " and uri " + sourceURIFromNotification;
    }

    /**
     * Marks the event BLOCKED, counts the violation for its policy, and queues the event only
     * while the new count is at most the threshold. With threshold 3, the first to third
     * violations of a policy are queued and the fourth is dropped with countExceededBy 1. The
     * threshold class hands out a single instance, so these are the same counts that
     * PolicyViolationsRunnable clears after each successful send.
     */
    private void processPolicyViolation(Log currentAppLog, HttpEvent httpEvent, Integer policyId, String policyName) {
        httpEvent.setRequestDisposition(RequestDisposition.BLOCKED);
        httpEvent.setPolicyViolation(PolicyViolation.create(policyId, policyName, PolicyViolationOutcome.VIOLATION));
        long violationsCount = this.policyViolationsThreshold.increaseViolationsCount(policyId);

        if (violationsCount <= this.policyViolationsThreshold.getThreshold()) {
            this.policyViolationsQueue.add(httpEvent);
            if (defaultLogger.isTraceEnabled()) {
                currentAppLog.trace("Adding policy violation event to the policy violations queue. Event details: " + httpEvent);
            }
        } else {
            long countExceededBy = violationsCount - policyViolationsThreshold.getThreshold();
            if (defaultLogger.isDebugEnabled()) {
                currentAppLog.debug("A violation attempt event against policy ID " + policyId
                    + (StringUtils.isNotBlank(httpEvent.getClientId()) ? " by client ID " + httpEvent.getClientId() : "")
                    + " will be dropped. The policy violations threshold was exceeded by " + countExceededBy);
            }
        }
    }

    /**
     * A violation needs both a _policyId invocation property and a status outside 200 to 399. With
     * a policy id, 429 counts as a violation but 302 does not; 500 without a policy id does not.
     * The stored event must be non-null and already have its status set.
     */
    protected boolean isPolicyViolation(MuleMessage message) {
        HttpEvent httpEvent = message.getInvocationProperty(HTTP_EVENT_PROPERTY_NAME);
        return message.getInvocationProperty("_policyId") != null
            && (httpEvent.getStatusCode() < 200 || httpEvent.getStatusCode() > 399);
    }


    /**
     * String.valueOf also accepts a non-String property value, such as an Integer status.
     */
    protected String extractStatusCode(MuleMessage message) {
        return String.valueOf(message.getOutboundProperty("http.status", "200"));
    }

    /**
     * Prefers the _clientId invocation property and falls back to the client id of the OAuth2
     * access token held on the message. Returns null when neither is present.
     */
    protected String extractClientId(MuleMessage message) {
        String clientId = message.getInvocationProperty("_clientId");
        if (clientId == null) {
            AccessTokenStoreHolder accessTokenStoreHolder = message.getInvocationProperty("mule.oauth2.access_token_store_holder");
            if (accessTokenStoreHolder != null) {
                return accessTokenStoreHolder.getAccessToken().getClientId();
            }
        }
        return clientId;
    }

    /**
     * -1 marks an unknown size. The caller parses the result, so a non-numeric header value makes
     * it throw.
     */
    protected String extractContentLength(MuleMessage message) {
        String contentLength = message.getInboundProperty("Content-Length");
        if (contentLength == null) {
            contentLength = "-1";
        }
        return contentLength;
    }

    /**
     * For a String payload, length() counts chars, not encoded bytes.
     */
    protected String extractOutboundContentLength(MuleMessage message) {
        String contentLength = null;
        if (message.getOutboundProperty("Content-Length") != null) {
            contentLength = message.getOutboundProperty("Content-Length");
        } else if (message.getPayload() instanceof String) {
            contentLength = String.valueOf(((String) message.getPayload()).length());
        }

        if (contentLength == null) {
            contentLength = "-1";
        }
        return contentLength;
    }

    /**
     * Checks, in order, the X-Forwarded-For value, then http.remote.address, then
     * MULE_REMOTE_CLIENT_ADDRESS. An address property is reduced to group 2 of
     * REMOTE_ADDRESS_PATTERN. Returns null if none of these yields a value.
     */
    protected String extractClientIp(MuleMessage message) {
        String forwardedAddress = this.getForwardedProperty(message);
        if (forwardedAddress != null) {
            return forwardedAddress;
        }
        String httpRemoteClientAddressHeader = message.getInboundProperty("http.remote.address");
        String remoteClientAddressHeader = message.getInboundProperty("MULE_REMOTE_CLIENT_ADDRESS");
        String remoteClientAddress = httpRemoteClientAddressHeader != null ? httpRemoteClientAddressHeader : remoteClientAddressHeader;
        if (remoteClientAddress != null) {
            Matcher ipMatcher = REMOTE_ADDRESS_PATTERN.matcher(remoteClientAddress);
            if (ipMatcher.find()) {
                return ipMatcher.group(2);
            }
        }
        return null;
    }

    /**
     * The result of GatewayMessageUtils.extractFirstFromHeader on the X-Forwarded-For header. A
     * non-null result takes precedence over the remote address.
     */
    protected String getForwardedProperty(MuleMessage message) {
        Object forwardedFor = message.getInboundProperty(X_FORWARDED_FOR);
        return GatewayMessageUtils.extractFirstFromHeader(forwardedFor);
    }

    /**
     * Hooks each notification type supplies. The flow and source URI locate the gateway source,
     * the start and end tests drive dispatch in processNotification, and the policy id and name
     * label a violation.
     */
    public abstract FlowConstruct getFlowConstructFromNotification(T notification);

    public abstract URI getSourceURIFromNotification(T notification);

    public abstract boolean isStartNotification(T notification);

    public abstract boolean isEndNotification(T notification);

    public abstract Integer getPolicyId(T notification);

    public abstract String getPolicyName(T notification);

}
