/*
 * Turns connector message notifications from one application into invocation contexts for two
 * metric pipelines that the registry creates for that app. onNotification wraps each relevant
 * notification with an invocation id and submits it. The inner mappers then convert the envelope
 * into an InvocationContext stamped with the notification's own timestamp. Inbound events take
 * protocol, client address, client id and host header from message properties, while outbound
 * events take them from the endpoint URI.
 */
package com.garletia.analytics.collector.agent;

import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.config.Metrics;
import com.garletia.analytics.collector.config.NodeType;
import com.garletia.analytics.collector.config.PipelineRegistry;
import com.garletia.analytics.collector.log.LogWriter;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventMapper;
import com.garletia.analytics.collector.pipeline.EventPipeline;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.api.MuleMessage;
import org.mule.api.context.notification.ConnectorMessageNotificationListener;
import org.mule.context.notification.ConnectorMessageNotification;
import org.mule.modules.oauth2.provider.token.AccessTokenStoreHolder;

public class ConnectorNotificationListener extends AbstractListener implements ConnectorMessageNotificationListener<ConnectorMessageNotification> {
    protected static final Logger LOGGER = LogManager.getLogger(ConnectorNotificationListener.class);
    /**
     * The URI scheme is lower-cased before it is compared with this set, so "HTTPS" also passes.
     */
    protected static final Set<String> SUPPORTED_PROTOCOLS = new HashSet<>(Arrays.asList("http", "https"));
    protected static final Pattern REMOTE_ADDRESS_PATTERN = Pattern.compile("([^/]*)/(.*):(.*)");
    protected static final String X_FORWARDED_PROTO_HEADER = "x-forwarded-proto";
    protected static final String X_FORWARDED_FOR_HEADER = "x-forwarded-for";
    protected static final String HOST_HEADER = "host";
    protected static final String REQUEST_PATH = "http.request.path";

    /**
     * Pairs the notification with the id computed in onNotification, on the notifying thread,
     * which is where the thread-local parts of an outbound id are read.
     */
    static class NotificationEnvelope {
        ConnectorMessageNotification notification;
        String invocationId;
    }

    private final EventPipeline<NotificationEnvelope> inboudMetricPipeline;
    private final EventPipeline<NotificationEnvelope> outboudMetricPipeline;

    public ConnectorNotificationListener(PipelineRegistry pipelineRegistry, LogWriter logWriter, Configuration configuration, String appId) {
        // Each listener instance creates its own inbound and outbound pipelines under this appId.
        // The same registry unregisters them by app id when the application is undeployed.
        this.inboudMetricPipeline = pipelineRegistry.createPipeline(appId, Metrics.INBOUND_INVOCATION,
                new InboundNotificationTransformer());

        this.outboudMetricPipeline = pipelineRegistry.createPipeline(appId, Metrics.OUTBOUND_INVOCATION,
                new OutboundNotificationTransformer());

    }

    @Override
    public void onNotification(ConnectorMessageNotification notification) {
        // Actions 801, 805 and 806 go to the inbound pipeline, 804 to the outbound one
        int action = notification.getAction();

        if(action == 801 ||
          action == 805 ||
          action == 806)
        {
            NotificationEnvelope envelop = new NotificationEnvelope();
            envelop.notification = notification;
            // Inbound events use the message's unique id unchanged, so the pre- and post-invoke
            // events of one message share an id.
            envelop.invocationId = notification.getSource().getUniqueId();

            this.inboudMetricPipeline.submit(new Event<>(envelop));
        }
        else if(action == 804) {
            NotificationEnvelope envelop = new NotificationEnvelope();
            envelop.notification = notification;
            // Outbound ids append the thread number and counter: message id "m1" on thread 0 with
            // counter 0 becomes "m1/0/0".
            envelop.invocationId = generateOutboundInvocationId(notification.getSource().getUniqueId());

            this.outboudMetricPipeline.submit(new Event(envelop));
        }
    }

    private class InboundNotificationTransformer implements EventMapper<NotificationEnvelope, InvocationContext> {
        @Override
        public Collection<Event<InvocationContext>> process(Event<NotificationEnvelope> event) {
            ConnectorMessageNotification notification = event.getValue().notification;
            InvocationContext.Action action;
            // Only 801, 805 and 806 map to an action: pre-invoke, post-invoke success and
            // post-invoke error. Any other action produces no event instead of an error.
            switch (notification.getAction()) {
                default:
                    return Collections.emptyList();
                case 801:
                    action = InvocationContext.Action.PRE_INVOKE;
                    break;
                case 805:
                    action = InvocationContext.Action.POST_INVOKE_SUCCESS;
                    break;
                case 806:
                    action = InvocationContext.Action.POST_INVOKE_ERROR;
                    break;
            }

            InvocationContext result = new InvocationContext();
            MuleMessage message = notification.getSource();

            result.setInvocationId(event.getValue().invocationId);
            // Inbound contexts are labelled with the HTTP connector name whichever connector sent
            // the notification.
            result.setConnector(NodeType.HTTP.getProcessorName());
            result.setAction(action);
            result.setFlowName(notification.getResourceIdentifier());
            result.setProtocol(resolveProtocol(message));
            result.setRemoteHost(resolveRemoteIp(message));
            result.setClientId(resolveClientId(message));
            result.setHostHeader(getInboundPropertyAsString(message, HOST_HEADER));
            result.setEndpoint(getInboundPropertyAsString(message, REQUEST_PATH));
            result.setSourceHash(getInboundPropertyAsString(message, "x-anypnt-app-worker"));

            // The event keeps the notification's timestamp rather than the time of mapping.
            return Collections.singleton(new Event<>(notification.getTimestamp(), result));
        }

        private String getInboundPropertyAsString(MuleMessage message, String prop) {
            Object  value = message.getInboundProperty(prop);
            // A present property is turned into text with toString. An absent one gives null,
            // which is passed to the setters unchanged.
            return value == null ? null : value.toString();
        }

        private String resolveProtocol(MuleMessage message) {
            String protocol = null;
            String xForwardedProtoHeader = getInboundPropertyAsString(message, X_FORWARDED_PROTO_HEADER);

            // The forwarded header takes precedence over the http.scheme property, and either
            // value is lower-cased, so "HTTPS" is reported as "https".
            if(xForwardedProtoHeader != null) {
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Found x-forwarded-proto header: " + xForwardedProtoHeader);
                }
                protocol = xForwardedProtoHeader.toLowerCase();
            }

            if(protocol == null) {
                Object scheme = message.getInboundProperty("http.scheme");
                if(scheme != null) protocol = scheme.toString().toLowerCase();
            }

            return protocol;
        }

        private String resolveRemoteIp(MuleMessage message) {
            String remoteIp = null;
            String xForwardedIpHeader = getInboundPropertyAsString(message, X_FORWARDED_FOR_HEADER);

            if(xForwardedIpHeader != null) {
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Found x-forwarded-for header: " + xForwardedIpHeader);
                }

                // The header value is taken whole, so a comma-separated chain is reported unsplit.
                remoteIp = xForwardedIpHeader;
            } else {
                Object remoteAddr = message.getInboundProperty("http.remote.address");

                if(remoteAddr != null) {
                    final Matcher ipMatcher = REMOTE_ADDRESS_PATTERN.matcher(remoteAddr.toString());
                    // An address that does not match the pattern leaves the remote host null.
                    if(ipMatcher.find()) {
                        remoteIp = ipMatcher.group(2);
                    }
                }
            }

            return remoteIp;
        }

        private String resolveClientId(MuleMessage message) {
            // The _clientId invocation property takes precedence. The OAuth2 token store is
            // consulted only when it is absent, and a missing holder or token leaves the result
            // null.
            String clientId = message.getInvocationProperty("_clientId");
            if(clientId != null) {
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Client-Id found via client_id property: " + clientId);
                }
            } else {
                AccessTokenStoreHolder accessTokenStoreHolder = message.getInvocationProperty("mule.oauth2.access_token_store_holder");

                if (accessTokenStoreHolder != null && accessTokenStoreHolder.getAccessToken() != null) {
                    clientId = accessTokenStoreHolder.getAccessToken().getClientId();
                    if(LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Client-Id found via token store property: " + clientId);
                    }
                }
            }
            return clientId;
        }
    }

    private class OutboundNotificationTransformer implements EventMapper<NotificationEnvelope, InvocationContext> {
        @Override
        public Collection<Event<InvocationContext>> process(Event<NotificationEnvelope> event) {

            ConnectorMessageNotification notification = event.getValue().notification;
            URI uri = resolveURI(notification);

            // A notification whose endpoint cannot be parsed, has no scheme or is not http/https
            // produces no event.
            if(uri == null) return Collections.emptyList();

            InvocationContext result = new InvocationContext();

            result.setInvocationId(event.getValue().invocationId);
            // The scheme cannot be null here, because resolveURI already rejected URIs without
            // one.
            result.setProtocol(uri.getScheme().toLowerCase());
            result.setRemoteHost(uri.getHost());
            result.setRemotePort(Integer.toString(uri.getPort() >= 0 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80));
            result.setEndpoint(uri.getPath());
            return Collections.singleton(new Event<>(notification.getTimestamp(), result));
        }

        private URI resolveURI(ConnectorMessageNotification notification) {
            URI endpoint;
            try {
                endpoint = new URI(notification.getEndpoint());
            } catch (URISyntaxException e) {
                return null;
            }

            if(endpoint.getScheme() == null) return null;
            // The check is case-insensitive, and the URI is returned unchanged, so setProtocol
            // lower-cases the scheme itself.
            if(!SUPPORTED_PROTOCOLS.contains(endpoint.getScheme().toLowerCase())) return null;

            return endpoint;
        }
    }
}
