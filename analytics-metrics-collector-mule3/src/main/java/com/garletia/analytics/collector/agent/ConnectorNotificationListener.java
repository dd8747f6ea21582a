/*
 * Listens for connector message notifications and routes them by action code into an inbound or an
 * outbound event pipeline from the pipeline registry. Codes 801, 805 and 806 go inbound in an
 * envelope holding the notification, a grouping id that may be taken from the correlation id, and
 * an API gateway flag. Code 804 goes outbound with an id built by generateOutboundInvocationId,
 * and any other code is ignored. The two inner mappers then turn each envelope into an
 * InvocationContext event stamped with the notification time. The inbound mapper reads HTTP
 * properties and headers, and the outbound mapper parses the endpoint URI.
 */
package com.garletia.analytics.collector.agent;

import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableSet;
import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.metrics.InvocationContext;
import com.garletia.analytics.collector.metrics.NodeType;
import com.garletia.analytics.collector.metrics.PipelineRegistry;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventCorrelator;
import com.garletia.analytics.collector.pipeline.EventMapper;
import com.garletia.analytics.collector.pipeline.EventPipeline;
import com.garletia.analytics.collector.pipeline.EventPipelineInfo;
import com.garletia.analytics.collector.util.HttpUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.construct.Pipeline;
import org.mule.api.context.notification.ConnectorMessageNotificationListener;
import org.mule.api.source.MessageSource;
import org.mule.context.notification.ConnectorMessageNotification;
import org.mule.module.http.api.listener.HttpListener;
import org.mule.modules.oauth2.provider.token.AccessTokenStoreHolder;

/**
 * Builds and pipelines facts for HTTP
 */
public class ConnectorNotificationListener extends AbstractListener implements ConnectorMessageNotificationListener<ConnectorMessageNotification> {

    /**
     * Invocation property whose presence alone, not its value, sets the gateway flag on an inbound
     * envelope.
     */
    static final String API_GATEWAY_HTTP_EVENT = "__httpEvent";
    private static final Logger LOGGER = LogManager.getLogger(ConnectorNotificationListener.class);
    /**
     * Compared with the lower-cased URI scheme of outbound endpoints.
     */
    private static final Set<String> SUPPORTED_PROTOCOLS = ImmutableSet.of("http", "https");
    private final EventPipeline<NotificationEnvelope> inboundMetricPipeline;
    /**
     * Comes from the same registry info as the inbound pipeline; onNotification consults it to
     * decide which key an inbound event is grouped under.
     */
    private final EventCorrelator inboundEventCorrelator;
    private final EventPipeline<NotificationEnvelope> outboundMetricPipeline;

    /**
     * Fixes the id and flag at notification time, so the mappers running later inside the
     * pipelines use the values chosen in onNotification.
     */
    static class NotificationEnvelope {
        final ConnectorMessageNotification notification;
        final String invocationId;
        boolean isApiGatewayInvolved;

        NotificationEnvelope(ConnectorMessageNotification notification, String invocationId, boolean isApiGatewayInvolved) {
            this.notification = notification;
            this.invocationId = invocationId;
            this.isApiGatewayInvolved = isApiGatewayInvolved;
        }
    }

    public ConnectorNotificationListener(Configuration configuration, MuleContext muleContext, PipelineRegistry pipelineRegistry, String appId) {
        // Passes a null endpoint template supplier to the full constructor.
        this(configuration, muleContext, pipelineRegistry, appId, null);
    }

    public ConnectorNotificationListener(Configuration configuration, MuleContext muleContext, PipelineRegistry pipelineRegistry, String appId,
                                         @Nullable Supplier<List<String>> endpointTemplateSupplier) {
        super(configuration, muleContext);

        // The pipelines are built with inner mappers of this instance, so those mappers can use
        // this listener's inherited helpers such as resetAccess and resolveType.
        EventPipelineInfo<NotificationEnvelope> inboundMetricPipelineInfo =
            pipelineRegistry.createInboundPipelineInfo(appId, new InboundNotificationTransformer(), endpointTemplateSupplier);
        this.inboundMetricPipeline = inboundMetricPipelineInfo.getPipeline();
        this.inboundEventCorrelator = inboundMetricPipelineInfo.getCorrelator();
        this.outboundMetricPipeline = pipelineRegistry.createOutboundPipeline(appId, new OutboundNotificationTransformer());
    }

    @Override
    public void onNotification(ConnectorMessageNotification notification) {
        LOGGER.debug("ConnectorMessageNotification: {}", notification);
        int action = notification.getAction();
        if (action == 801 ||
            action == 806 ||
            action == 805) {
            String messageId = notification.getSource().getUniqueId();
            // For codes 805 and 806 the correlation id, after trimInvocationId, becomes the
            // grouping key when it differs from the message id and the correlator holds no event
            // under the message id. Code 801 always keeps the message's unique id.
            if (action != 801) {
                String correlationId = notification.getSource().getCorrelationId();
                if (correlationId != null) {
                    correlationId = trimInvocationId(correlationId);
                    if (!messageId.equals(correlationId) && !inboundEventCorrelator.containsEventWithGroupingKey(messageId)) {
                        // group with the inbound event by its correlation id
                        messageId = correlationId;
                    }
                }
            }
            boolean isApiGatewayInvolved = notification.getSource().getInvocationProperty(API_GATEWAY_HTTP_EVENT) != null;

            NotificationEnvelope envelope = new NotificationEnvelope(notification, messageId, isApiGatewayInvolved);
            inboundMetricPipeline.submit(new Event<>(envelope));
        } else if (action == 804) {
            // Outbound envelopes never carry the gateway flag, and their id is
            // generateOutboundInvocationId applied to the message's unique id.
            NotificationEnvelope envelope = new NotificationEnvelope(notification, generateOutboundInvocationId(notification.getSource().getUniqueId()), false);
            outboundMetricPipeline.submit(new Event<>(envelope));
        }
    }

    /**
     * Sets the HTTP connector name and returns true for any flow construct that is not a Pipeline,
     * and for a Pipeline whose source is an HttpListener or for which resolveType returns false.
     * In all other cases it returns false and leaves the connector unset. Only an HttpListener
     * source also gets a base path, taken from its listener path.
     */
    boolean resolveConnector(InvocationContext invocationContext, ConnectorMessageNotification notification) {
        FlowConstruct flowConstruct = notification.getFlowConstruct();
        if (flowConstruct instanceof Pipeline) {
            MessageSource messageSource = ((Pipeline) flowConstruct).getMessageSource();
            // Because || short-circuits, resolveType is only called when the source is not an
            // HttpListener.
            if (messageSource instanceof HttpListener || !resolveType(invocationContext, messageSource, false)) {
                invocationContext.setConnector(NodeType.HTTP.getProcessorName());
                if (messageSource instanceof HttpListener) {
                    invocationContext.setBasePath(HttpUtils.extractBasePath(((HttpListener) messageSource).getPath()));
                }
                return true;
            }
        } else {
            invocationContext.setConnector(NodeType.HTTP.getProcessorName());
            return true;
        }
        return false;
    }

    private class InboundNotificationTransformer implements EventMapper<NotificationEnvelope, InvocationContext> {
        @Override
        public Collection<Event<InvocationContext>> process(Event<NotificationEnvelope> event) {
            NotificationEnvelope envelope = event.getValue();
            ConnectorMessageNotification notification = envelope.notification;
            MuleMessage message = notification.getSource();
            InvocationContext.Action action;
            // The try makes resetAccess run on every exit, including the empty result for other
            // codes and any exception from the resolvers below.
            try {
                switch (notification.getAction()) {
                    case 801:
                        action = InvocationContext.Action.PRE_INVOKE;
                        break;
                    // Code 805 is split by the outbound HTTP status, so a 4xx or 5xx response is
                    // recorded as an error invocation.
                    case 805:
                        action = isHttpFailure(message) ?
                            InvocationContext.Action.POST_INVOKE_ERROR : InvocationContext.Action.POST_INVOKE_SUCCESS;
                        break;
                    case 806:
                        action = InvocationContext.Action.POST_INVOKE_ERROR;
                        break;
                    // Any other code gives no event; onNotification only submits 801, 805 and 806
                    // to this pipeline.
                    default:
                        LOGGER.debug("Unsupported action: {}", notification.getAction());
                        return Collections.emptyList();
                }

                InvocationContext ic = new InvocationContext();
                ic.setInvocationId(envelope.invocationId);
                // Its boolean result is not used; an unresolved connector simply stays unset.
                resolveConnector(ic, notification);
                ic.setAction(action);
                ic.setFlowName(notification.getResourceIdentifier());
                ic.setProtocol(resolveProtocol(message));
                ic.setRemoteHost(resolveRemoteIp(message));
                ic.setClientId(resolveClientId(message));
                ic.setHostHeader(resolveHostHeader(message));
                ic.setEndpoint(resolveRequestPath(message));
                // The source hash is the inbound property named by
                // Configuration.HTTP_APP_WORKER_HEADER, as text, or null when absent.
                ic.setSourceHash(getInboundPropertyAsString(message, Configuration.HTTP_APP_WORKER_HEADER));
                ic.setApiGatewayInvolved(envelope.isApiGatewayInvolved);
                LOGGER.debug("Inbound invocation: {}", ic);
                // The event carries the notification's timestamp, not the time this mapper runs.
                return Collections.singleton(new Event<>(notification.getTimestamp(), ic));
            } finally {
                resetAccess(message);
            }
        }

        @Nullable
        private String getInboundPropertyAsString(MuleMessage message, String prop) {
            Object value = message.getInboundProperty(prop);
            return value == null ? null : value.toString();
        }

        @Nullable
        private String resolveProtocol(MuleMessage message) {
            // The forwarded-proto header takes precedence over the http.scheme property; either is
            // lower-cased, and null is returned when neither is present.
            String protocol = null;
            String xForwardedProtoHeader = getInboundPropertyAsString(message, HttpUtils.X_FORWARD_PROTO_HEADER);
            if (xForwardedProtoHeader != null) {
                LOGGER.debug("Found {} header: {}", HttpUtils.X_FORWARD_PROTO_HEADER, xForwardedProtoHeader);
                protocol = xForwardedProtoHeader.toLowerCase();
            }
            if (protocol == null) {
                Object scheme = message.getInboundProperty("http.scheme");
                if (scheme != null) {
                    protocol = scheme.toString().toLowerCase();
                }
            }
            return protocol;
        }

        @Nullable
        private String resolveRemoteIp(MuleMessage message) {
            String remoteIp = null;
            String xForwardedIpHeader = getInboundPropertyAsString(message, HttpUtils.X_FORWARD_IP_HEADER);
            // A forwarded-IP header is used verbatim, without the parsing applied to
            // http.remote.address; null is returned when neither is present.
            if (xForwardedIpHeader != null) {
                LOGGER.debug("Found {} header: {}", HttpUtils.X_FORWARD_IP_HEADER, xForwardedIpHeader);
                remoteIp = xForwardedIpHeader;
            } else {
                Object remoteAddr = message.getInboundProperty("http.remote.address");
                if (remoteAddr != null) {
                    remoteIp = HttpUtils.parseHttpRemoteAddress(remoteAddr.toString());
                }
            }
            return remoteIp;
        }

        /**
         * The _clientId invocation property wins. Otherwise the client id comes from the OAuth2
         * access token in the token store holder, and null is returned when neither source yields
         * one.
         */
        private String resolveClientId(MuleMessage message) {
            String clientId = message.getInvocationProperty("_clientId");
            if (clientId != null) {
                LOGGER.debug("Client-Id found via client_id property: {}", clientId);
            } else {
                // fall back to the OAuth2 access token store
                AccessTokenStoreHolder accessTokenStoreHolder =
                    message.getInvocationProperty("mule.oauth2.access_token_store_holder");
                if (accessTokenStoreHolder != null && accessTokenStoreHolder.getAccessToken() != null) {
                    clientId = accessTokenStoreHolder.getAccessToken().getClientId();
                    LOGGER.debug("Client-Id found via token store property: {}", clientId);
                }
            }
            return clientId;
        }

        /**
         * Reads the outbound http.status as a Number or a numeric String. Anything else, including
         * an absent or unparsable value, counts as 0 and so as success. For example, "404" gives
         * 404 and an error, while "abc" gives 0.
         */
        private boolean isHttpFailure(MuleMessage message) {
            Object httpStatus = message.getOutboundProperty("http.status");
            long code = 0;
            if (httpStatus instanceof Number) {
                code = ((Number) httpStatus).longValue();
            } else if (httpStatus instanceof String) {
                code = NumberUtils.toLong((String) httpStatus, 0);
            }
            return code >= 400;
        }
    }

    private class OutboundNotificationTransformer implements EventMapper<NotificationEnvelope, InvocationContext> {
        @Override
        public Collection<Event<InvocationContext>> process(Event<NotificationEnvelope> event) {
            ConnectorMessageNotification notification = event.getValue().notification;
            // Endpoints that cannot be parsed, lack a scheme, or use a scheme other than http or
            // https produce no event.
            URI uri = resolveURI(notification);
            if (uri == null) {
                LOGGER.debug("Unsupported connector from endpoint: {}", notification.getEndpoint());
                return Collections.emptyList();
            }
            InvocationContext result = new InvocationContext();
            result.setInvocationId(event.getValue().invocationId);
            // Lower-casing makes HTTPS and https report the same protocol.
            result.setProtocol(uri.getScheme().toLowerCase());
            result.setRemoteHost(uri.getHost());
            // An endpoint with no explicit port records the scheme's default port.
            result.setRemotePort(Integer.toString(uri.getPort() >= 0 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80));
            // Only the URI path is recorded as the endpoint; query and fragment are left out.
            result.setEndpoint(uri.getPath());
            LOGGER.debug("Outbound invocation: {}", result);
            return Collections.singleton(new Event<>(notification.getTimestamp(), result));
        }

        /**
         * A syntax error from java.net.URI is turned into null rather than propagated.
         */
        @Nullable
        private URI resolveURI(ConnectorMessageNotification notification) {
            URI endpoint;
            try {
                endpoint = new URI(notification.getEndpoint());
            } catch (URISyntaxException e) {
                return null;
            }
            if (endpoint.getScheme() == null) {
                return null;
            }
            if (!SUPPORTED_PROTOCOLS.contains(endpoint.getScheme().toLowerCase())) {
                return null;
            }
            return endpoint;
        }
    }
}
