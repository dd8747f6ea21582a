/*
 * Turns connector message notifications for one application into invocation metrics. The
 * constructor obtains an inbound and an outbound EventPipeline for the app from the
 * PipelineRegistry, each built with a transformer defined here. onNotification wraps each relevant
 * notification with an invocation id and submits it, and the pipeline then hands it to the
 * matching transformer. That transformer maps the envelope to zero or one InvocationContext event,
 * stamped with the notification's timestamp. The inbound side reads protocol, client and host
 * details from message properties, while the outbound side derives them from the endpoint URI.
 */
package com.garletia.analytics.collector.agent;

import com.google.common.collect.ImmutableSet;
import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.metrics.InvocationContext;
import com.garletia.analytics.collector.metrics.NodeType;
import com.garletia.analytics.collector.metrics.PipelineRegistry;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventMapper;
import com.garletia.analytics.collector.pipeline.EventPipeline;
import com.garletia.analytics.collector.util.HttpUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.math.NumberUtils;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.construct.Pipeline;
import org.mule.api.context.notification.ConnectorMessageNotificationListener;
import org.mule.api.source.MessageSource;
import org.mule.context.notification.ConnectorMessageNotification;
import org.mule.module.http.api.listener.HttpListener;
import org.mule.modules.oauth2.provider.token.AccessTokenStoreHolder;

public class ConnectorNotificationListener extends AbstractListener implements
        ConnectorMessageNotificationListener<ConnectorMessageNotification> {

    /**
     * Lowercase schemes accepted for outbound metrics; resolveURI lowercases the scheme before
     * checking, so "HTTPS" also matches.
     */
    private static final Set<String> SUPPORTED_PROTOCOLS = ImmutableSet.of("http", "https");

    /**
     * Carries the invocation id computed in onNotification, so the transformer uses that id
     * instead of deriving it again.
     */
    static class NotificationEnvelope {
        final ConnectorMessageNotification notification;
        final String invocationId;

        NotificationEnvelope(ConnectorMessageNotification notification, String invocationId) {
            this.notification = notification;
            this.invocationId = invocationId;
        }
    }

    private final EventPipeline<NotificationEnvelope> inboundMetricPipeline;
    private final EventPipeline<NotificationEnvelope> outboundMetricPipeline;

    public ConnectorNotificationListener(Configuration configuration,
                                         MuleContext muleContext,
                                         PipelineRegistry pipelineRegistry,
                                         String appId) {
        super(configuration, muleContext);

        // Both pipelines are created at construction, so each listener instance owns one of each
        // for its appId.
        inboundMetricPipeline = pipelineRegistry.createInboundPipeline(appId, new InboundNotificationTransformer());
        outboundMetricPipeline = pipelineRegistry.createOutboundPipeline(appId, new OutboundNotificationTransformer());
    }

    @Override
    public void onNotification(ConnectorMessageNotification notification) {
        // Actions 801, 805 and 806 feed the inbound pipeline, with the message's unique id as
        // invocation id. Action 804 feeds the outbound pipeline, with an id from
        // generateOutboundInvocationId. Any other action is dropped.
        switch (notification.getAction()) {
            case 801:
            case 805:
            case 806:
                NotificationEnvelope inbound = new NotificationEnvelope(notification, notification.getSource().getUniqueId());
                inboundMetricPipeline.submit(new Event<NotificationEnvelope>(inbound));
                break;
            case 804:
                NotificationEnvelope outbound = new NotificationEnvelope(notification, generateOutboundInvocationId(notification.getSource().getUniqueId()));
                outboundMetricPipeline.submit(new Event<NotificationEnvelope>(outbound));
        }
    }

    /**
     * Sets the HTTP connector name and returns true when the flow construct is not a Pipeline,
     * when its source is an HttpListener, or when resolveType returns false for the source. It
     * returns false only when resolveType accepts a source of a Pipeline that is not an
     * HttpListener. The inbound transformer ignores the result.
     */
    boolean resolveConnector(InvocationContext context, ConnectorMessageNotification notification) {

        FlowConstruct flowConstruct = notification.getFlowConstruct();
        if (flowConstruct instanceof Pipeline) {
            MessageSource messageSource = ((Pipeline)flowConstruct).getMessageSource();
            if (messageSource instanceof HttpListener || !resolveType(context, messageSource)) {
                context.setConnector(NodeType.HTTP.getProcessorName());
                return true;
            }

            return false;
        }

        context.setConnector(NodeType.HTTP.getProcessorName());
        return true;
    }

    /**
     * Runs for each envelope submitted to the inbound pipeline.
     */
    private class InboundNotificationTransformer implements EventMapper<NotificationEnvelope, InvocationContext> {
        @Override
        public Collection<Event<InvocationContext>> process(Event<NotificationEnvelope> event) {
            final ConnectorMessageNotification notification = event.getValue().notification;
            final MuleMessage message = notification.getSource();
            // The finally block runs resetAccess on every path, including unknown actions and
            // exceptions.
            try {
                final InvocationContext.Action action;
                switch (notification.getAction()) {
                    case 801:
                        action = InvocationContext.Action.PRE_INVOKE;
                        break;
                    case 805:
                        // A notification of this action still counts as an error when
                        // isHttpFailure finds an outbound status of 400 or higher.
                        action = isHttpFailure(message) ? InvocationContext.Action.POST_INVOKE_ERROR : InvocationContext.Action.POST_INVOKE_SUCCESS;
                        break;
                    case 806:
                        action = InvocationContext.Action.POST_INVOKE_ERROR;
                        break;
                    default:
                        return Collections.emptyList();
                }

                final InvocationContext ic = new InvocationContext();
                ic.setInvocationId(event.getValue().invocationId);

                resolveConnector(ic, notification);
                ic.setAction(action);
                ic.setFlowName(notification.getResourceIdentifier());
                ic.setProtocol(resolveProtocol(message));
                ic.setRemoteHost(resolveRemoteIp(message));
                ic.setClientId(resolveClientId(message));
                ic.setHostHeader(resolveHostHeader(message));
                ic.setEndpoint(resolveRequestPath(message));
                ic.setSourceHash(getInboundPropertyAsString(message, "x-anypnt-app-worker"));
                return Collections.singleton(new Event<InvocationContext>(notification.getTimestamp(), ic));

            } finally {
                resetAccess(message);
            }
        }

        @Nullable
        private String getInboundPropertyAsString(MuleMessage message, String prop) {
            Object value = message.getInboundProperty(prop);
            return value == null ? null : value.toString();
        }
        
        /**
         * Prefers x-forwarded-proto over http.scheme and lowercases either one. For example, the
         * header "HTTPS" gives "https", and with neither property present the result is null. A
         * multi-valued header such as "https, http" is kept whole.
         */
        @Nullable
        private String resolveProtocol(MuleMessage message) {
            String protocol = null;
            final String xForwardedProtoHeader = getInboundPropertyAsString(message, "x-forwarded-proto");
            if (xForwardedProtoHeader != null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Found x-forwarded-proto header: " + xForwardedProtoHeader);
                }
                protocol = xForwardedProtoHeader.toLowerCase();
            }
            if (protocol == null) {
                final Object scheme = message.getInboundProperty("http.scheme");
                if (scheme != null) {
                    protocol = scheme.toString().toLowerCase();
                }
            }
            return protocol;
        }

        /**
         * The x-forwarded-for value is taken verbatim, so a list like "a, b" stays unsplit;
         * http.remote.address is parsed by HttpUtils only when that header is absent.
         */
        @Nullable
        private String resolveRemoteIp(MuleMessage message) {
            String remoteIp = null;
            final String xForwardedIpHeader = getInboundPropertyAsString(message, "x-forwarded-for");
            if (xForwardedIpHeader != null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Found x-forwarded-for header: " + xForwardedIpHeader);
                }
                remoteIp = xForwardedIpHeader;
            } else {
                final Object remoteAddr = message.getInboundProperty("http.remote.address");
                if (remoteAddr != null) {
                    remoteIp = HttpUtils.parseHttpRemoteAddress(remoteAddr.toString());
                }
            }

            return remoteIp;
        }

        /**
         * The _clientId invocation property wins. Otherwise the client id of the access token in
         * the OAuth2 token store holder is used, and the result is null when neither is present.
         */
        private String resolveClientId(MuleMessage message) {
            String clientId = (String) message.getInvocationProperty("_clientId");
            if (clientId != null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Client-Id found via client_id property: " + clientId);
                }
            } else {
                AccessTokenStoreHolder accessTokenStoreHolder = (AccessTokenStoreHolder) message.getInvocationProperty("mule.oauth2.access_token_store_holder");
                if (accessTokenStoreHolder != null && accessTokenStoreHolder.getAccessToken() != null) {
                    clientId = accessTokenStoreHolder.getAccessToken().getClientId();
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Client-Id found via token store property: " + clientId);
                    }
                }
            }
            return clientId;
        }

        /**
         * Only a String status is parsed, and unparsable text becomes 0. For example, "404" is a
         * failure, while "200", "abc" (parsed as 0) and any non-String value count as success.
         */
        private boolean isHttpFailure(MuleMessage message) {
            final Object httpStatus = message.getOutboundProperty("http.status");
            if (httpStatus instanceof String) {
                return NumberUtils.toInt((String)httpStatus, 0) >= 400;
            }
            return false;
        }
    }

    /**
     * Runs for each envelope submitted to the outbound pipeline.
     */
    private class OutboundNotificationTransformer implements EventMapper<NotificationEnvelope, InvocationContext> {
        @Override
        public Collection<Event<InvocationContext>> process(Event<NotificationEnvelope> event) {
            final ConnectorMessageNotification notification = event.getValue().notification;

            URI uri = resolveURI(notification);
            // A null URI means the endpoint is not a parsable http or https URI, and no event is
            // produced.
            if (uri == null) {
                return Collections.emptyList();
            }

            final InvocationContext result = new InvocationContext();
            result.setInvocationId(event.getValue().invocationId);
            result.setProtocol(uri.getScheme().toLowerCase());
            result.setRemoteHost(uri.getHost());
            result.setRemotePort(Integer.toString(uri.getPort() >= 0 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80));
            result.setEndpoint(uri.getPath());
            return Collections.singleton(new Event<InvocationContext>(notification.getTimestamp(), result));
        }

        /**
         * Returns null for an unparsable endpoint, for a relative URI without a scheme, or for any
         * scheme outside SUPPORTED_PROTOCOLS, such as "jms".
         */
        @Nullable
        private URI resolveURI(final ConnectorMessageNotification notification) {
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
