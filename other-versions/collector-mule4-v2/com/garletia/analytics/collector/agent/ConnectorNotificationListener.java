/*
 * Turns Mule connector message notifications into inbound-invocation metrics for one application.
 * Mule calls onNotification, which wraps each notification in an Event and submits it to the
 * pipeline the constructor created in the PipelineRegistry for the given app ID and
 * Metrics.INBOUND_INVOCATION. The inner transformer keeps only three action IDs and supported
 * connector types and builds an InvocationContext holding connector, action, invocation ID and
 * flow name. HTTP events add source data taken from headers and request attributes read by
 * reflection; other connectors add remote host and operation taken from the component.
 */
package com.garletia.analytics.collector.agent;

import com.garletia.analytics.collector.log.LogWriter;
import com.garletia.analytics.collector.metrics.InvocationContext;
import com.garletia.analytics.collector.metrics.Metrics;
import com.garletia.analytics.collector.metrics.NodeType;
import com.garletia.analytics.collector.metrics.PipelineRegistry;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventMapper;
import com.garletia.analytics.collector.pipeline.EventPipeline;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.notification.ConnectorMessageNotification;
import org.mule.runtime.api.notification.ConnectorMessageNotificationListener;
import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.util.MultiMap;

/**
 * Listen to connector messages related notifications to process metrics for processors that call a connector and a
 * connector that receives messages from external systems.
 */
public class ConnectorNotificationListener extends AbstractListener
        implements ConnectorMessageNotificationListener<ConnectorMessageNotification> {

    // Logger.
    private static final Logger LOGGER = LogManager.getLogger(ConnectorNotificationListener.class);

    // static fields.
    private static final Pattern REMOTE_ADDRESS_PATTERN = Pattern.compile("([^/]*)/(.*):(.*)");
    /**
     * Header names throughout populateHttpAttributes are looked up in lower case, as this constant
     * is.
     */
    private static final String HOST_HEADER = "host";

    // Instance fields.
    private final EventPipeline<ConnectorMessageNotification> metricPipeline;

    /**
     * ConnectorNotificationListener constructor.
     *
     * @param pipelineRegistry the registry of pipeline processors.
     * @param appId the application identifier to set in all metrics produced by this listener.
     */
    public ConnectorNotificationListener(PipelineRegistry pipelineRegistry, LogWriter logWriter, String appId) {
        // The transformer handed to the pipeline here is what turns submitted notifications into
        // metric events for this appId.
        metricPipeline = pipelineRegistry.createPipeline(appId,
                                                         Metrics.INBOUND_INVOCATION,
                                                         new ConnectorMessageNotificationTransformer());
    }

    /**
     * This callback gets called by Mule when a relevant notification is triggered.
     */
    @Override
    public void onNotification(ConnectorMessageNotification notification) {
        // No filtering happens here; every notification is submitted, and unwanted ones are
        // dropped when the transformer returns an empty collection.
        metricPipeline.submit(new Event(notification));
    }

    /**
     * Transform ConnectorMessageNotification events into InvocationContext data.
     */
    private class ConnectorMessageNotificationTransformer implements EventMapper<ConnectorMessageNotification, InvocationContext> {
        @Override
        public Collection<Event<InvocationContext>> process(final Event<ConnectorMessageNotification> event) {

            ConnectorMessageNotification notification = event.getValue();

            // Map the action ID to our own Action. If action id is not one of the supported then bypass the event.
            InvocationContext.Action action;
            // Only action IDs 801, 805 and 806 are mapped; a null action or any other ID returns
            // an empty collection, meaning no metric.
            if (notification.getAction() != null) {
                switch (notification.getAction().getActionId()) {
                    case 801:
                        action = InvocationContext.Action.PRE_INVOKE;
                        break;
                    case 805:
                        action = InvocationContext.Action.POST_INVOKE_SUCCESS;
                        break;
                    case 806:
                        action = InvocationContext.Action.POST_INVOKE_ERROR;
                        break;
                    default:
                        return Collections.emptyList();
                }
            } else {
                return Collections.emptyList();
            }

            Component component = notification.getComponent();
            // Every link down to the context ID must be non-null because the ID becomes the
            // invocation ID; a missing piece drops the event instead of throwing.
            if (component != null && notification.getEvent() != null &&
                notification.getEvent().getMessage() != null &&
                notification.getEvent().getContext() != null && notification.getEvent().getContext().getId() != null) {

                String componentId = AbstractListener.getComponentName(component);
                // The connector type is derived from the component name, and OTHER marks an
                // unsupported one.
                NodeType type = NodeType.getTypeFromProcessor(componentId);

                if (NodeType.OTHER == type) {
                    // Not supported at the moment. Skip event.
                    return Collections.emptyList();
                }

                InvocationContext context = new InvocationContext();

                context.setConnector(type.getProcessorName());
                context.setAction(action);
                // For example, a 40-character ID is cut to its first 36 characters, while a
                // 20-character one is kept as is.
                context.setInvocationId(processInvocationId(notification.getEvent().getContext().getId()));
                context.setFlowName(notification.getResourceIdentifier());

                // HTTP sources record request data only on PRE_INVOKE and the client ID on the two
                // post-invoke actions; other connectors record remote host and operation for every
                // mapped action.
                if (NodeType.HTTP == type) {
                    if (action == InvocationContext.Action.PRE_INVOKE) {
                        try {
                            // Any exception while reading attributes drops the whole event, so a
                            // partly filled HTTP context is never emitted.
                            populateHttpAttributes(notification, context);
                        } catch (Exception ex) {
                            // Ignore. Do not add event.
                            LOGGER.debug("Exception while extracting inbound data", ex);
                            return Collections.emptyList();
                        }
                    } else {
                        Optional<Authentication> auth = notification.getEvent().getAuthentication();
                        // clientId is used only when authentication is present, has properties and
                        // the value is a String; otherwise the context goes out without it.
                        if (auth.isPresent() && auth.get().getProperties() != null) {
                            Object val = auth.get().getProperties().get("clientId");
                            if (val instanceof String) {
                                context.setClientId((String)val);
                            }
                        }
                    }

                } else {
                    // Set target and operation for event.
                    context.setRemoteHost(type.getHostNameFromType(componentId));
                    context.setOperation(AbstractListener.getComponentOperation(component));
                }

                // The event carries the notification's timestamp, not the time of transformation.
                return Collections.singleton(new Event<>(notification.getTimestamp(), context));
            }

            return Collections.emptyList();
        }

        private String processInvocationId(final String id) {
            // Keep only the first 36 characters of longer ids.
            if (id != null && id.length() > 36) {
                return id.substring(0, 36);
            }
            return id;
        }

        /**
         * Populate HTTP and HTTPS connector's inbound context.
         */
        private void populateHttpAttributes(final ConnectorMessageNotification notification,
                                            final InvocationContext context)
                throws Exception {
            // The attributes are held as Object and queried by method name through
            // AbstractListener.invokeViaReflection, so this class names no HTTP connector type.
            Object httpRequestAttributes = notification.getEvent().getMessage().getAttributes().getValue();

            MultiMap<String, String> headers = AbstractListener.invokeViaReflection(httpRequestAttributes, "getHeaders",
                                                                                   MultiMap.class);
            if (headers != null) {
                if (headers.containsKey("x-anypnt-app-worker")) {
                    context.setSourceHash(headers.get("x-anypnt-app-worker"));
                }

                if (headers.containsKey(HOST_HEADER)) {
                    context.setHostHeader(headers.get(HOST_HEADER));
                }

                // check if there is an x-forwarded-for header.
                if (headers.containsKey("x-forwarded-for")) {
                    // if present don't look any further, it becomes source of truth.
                    context.setRemoteHost(headers.get("x-forwarded-for"));

                    // take the protocol from the x-forwarded-proto header when present.
                    String protocol = headers.get("x-forwarded-proto");
                    // When x-forwarded-for is present the scheme fallback is not used, so without
                    // x-forwarded-proto the protocol stays unset; a value such as "HTTPS" is
                    // stored as "https".
                    if (protocol != null) {
                        context.setProtocol(protocol.toLowerCase());
                    }
                } else {
                    // fallback to the scheme of the request.
                    Object scheme = AbstractListener.invokeViaReflection(httpRequestAttributes, "getScheme",
                                                                         Object.class);
                    // Scheme is converted with toString and lower-cased, so "HTTP" becomes "http".
                    if (scheme != null) {
                        context.setProtocol(scheme.toString().toLowerCase());
                    }

                    Object remoteAddress = AbstractListener.invokeViaReflection(httpRequestAttributes,
                                                                                "getRemoteAddress",
                                                                                Object.class);
                    if (remoteAddress != null) {
                        Matcher ipMatcher = ConnectorNotificationListener.REMOTE_ADDRESS_PATTERN.matcher(remoteAddress.toString());
                        if (ipMatcher.find()) {
                            context.setRemoteHost(ipMatcher.group(2));
                        }
                    }
                }
            }

            // The request path is read even when headers is null, so the endpoint is set
            // independently of any header data.
            Object requestPath = AbstractListener.invokeViaReflection(httpRequestAttributes, "getRequestPath",
                                                                      Object.class);
            if (requestPath != null) {
                context.setEndpoint(requestPath.toString());
            }
        }
    }
}
