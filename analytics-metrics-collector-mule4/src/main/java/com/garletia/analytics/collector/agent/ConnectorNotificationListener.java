/*
 * Turns Mule connector message notifications for one application into inbound invocation records.
 * onNotification only submits each notification to a pipeline obtained from the PipelineRegistry
 * for the app id at construction. The inner mapper, passed to that pipeline, does the conversion
 * and yields one InvocationContext event or none. For HTTP, pre-invoke records take path, headers,
 * protocol and remote host from the message attributes, and post-invoke records take the client id
 * from authentication. Other connectors take host and operation from the component.
 */
package com.garletia.analytics.collector.agent;

import com.google.common.base.Preconditions;
import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.metrics.InvocationContext;
import com.garletia.analytics.collector.metrics.NodeType;
import com.garletia.analytics.collector.metrics.PipelineRegistry;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventMapper;
import com.garletia.analytics.collector.pipeline.EventPipeline;
import com.garletia.analytics.collector.util.HttpUtils;
import com.garletia.analytics.collector.util.Maps;

import java.util.Collection;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.notification.ConnectorMessageNotification;
import org.mule.runtime.api.notification.ConnectorMessageNotificationListener;
import org.mule.runtime.api.util.MultiMap;

public class ConnectorNotificationListener extends AbstractListener
        implements ConnectorMessageNotificationListener<ConnectorMessageNotification> {

    private static final Logger LOGGER = LogManager.getLogger(ConnectorNotificationListener.class);

    /**
     * Created once in the constructor, so all notifications for this app go through the same
     * pipeline.
     */
    private final EventPipeline<ConnectorMessageNotification> metricPipeline;

    public ConnectorNotificationListener(PipelineRegistry pipelineRegistry, String appId) {
        // The transformer passed here is what converts submitted notifications; onNotification
        // does no conversion itself.
        this.metricPipeline = pipelineRegistry
                .createInboundPipelineInfo(appId, new ConnectorMessageNotificationTransformer()).getPipeline();
    }

    @Override
    public void onNotification(ConnectorMessageNotification notification) {
        LOGGER.debug("ConnectorMessageNotification: {}", notification);

        // Don't do anything here, no exception handling. The conversion is
        // done within the pipeline.
        metricPipeline.submit(new Event<>(notification));
    }

    /**
     * An inner class, so it can call the listener's getComponentName, getComponentOperation and
     * invokeViaReflection helpers. Returning an empty list drops the notification; a singleton
     * emits one record.
     */
    private class ConnectorMessageNotificationTransformer
            implements EventMapper<ConnectorMessageNotification, InvocationContext> {

        @Override
        public Collection<Event<InvocationContext>> process(Event<ConnectorMessageNotification> event) {
            ConnectorMessageNotification notification = event.getValue();

            if (notification.getAction() == null) {
                LOGGER.debug("No action from notification");
                return Collections.emptyList();
            }

            InvocationContext.Action action;
            // Only three action ids are mapped: 801 to PRE_INVOKE, 805 to POST_INVOKE_SUCCESS and
            // 806 to POST_INVOKE_ERROR. Any other id drops the notification.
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
                LOGGER.debug("Unsupported action: {}", notification.getAction().getActionId());
                return Collections.emptyList();
            }

            Component component = notification.getComponent();
            if (component == null) {
                LOGGER.debug("No component from notification");
                return Collections.emptyList();
            }

            org.mule.runtime.api.event.Event notificationEvent = notification.getEvent();
            if (notificationEvent == null) {
                LOGGER.debug("No event from notification");
                return Collections.emptyList();
            }

            // The context id is required because it becomes the invocation id below.
            if (notificationEvent.getMessage() == null || notificationEvent.getContext() == null
                    || notificationEvent.getContext().getId() == null) {
                LOGGER.debug("No event message or event context from notification");
                return Collections.emptyList();
            }

            String componentId = getComponentName(component);
            // A component name that maps to OTHER means an unsupported connector, and nothing is
            // recorded.
            NodeType type = NodeType.getTypeFromProcessor(componentId);
            if (NodeType.OTHER == type) {
                LOGGER.debug("Connector type not supported: {}", componentId);
                return Collections.emptyList();
            }

            InvocationContext context = new InvocationContext();
            context.setConnector(type.getProcessorName());
            context.setAction(action);
            // Pre- and post-invoke records of one invocation share this trimmed id.
            context.setInvocationId(processInvocationId(notificationEvent.getContext().getId()));
            context.setFlowName(notification.getResourceIdentifier());

            if (NodeType.HTTP == type) {
                // Only PRE_INVOKE reads the request attributes; if that fails, the whole
                // notification is dropped rather than recorded with partial data.
                if (action == InvocationContext.Action.PRE_INVOKE) {
                    if (!populateHttpAttributes(notificationEvent, context)) {
                        return Collections.emptyList();
                    }
                } else {
                    // Post-invoke records take clientId from the authentication properties only
                    // when it is a String. emptyIfNull covers null properties, and no
                    // authentication leaves the client id unset.
                    notificationEvent.getAuthentication().ifPresent(auth -> {
                        Object val = Maps.emptyIfNull(auth.getProperties()).get("clientId");
                        if (val instanceof String) {
                            context.setClientId((String) val);
                        }
                    });
                }
            } else {
                // Non-HTTP connectors get their host from the type and component name, not from
                // request data.
                context.setRemoteHost(type.getHostNameFromType(componentId));
                context.setOperation(getComponentOperation(component));
            }

            LOGGER.debug("Inbound invocation: {}", context);
            // Uses the notification's timestamp rather than the time the pipeline runs the mapper.
            return Collections.singleton(new Event<>(notification.getTimestamp(), context));
        }

        /**
         * Caps the id at 36 characters. For example, a 40-character id becomes its first 36
         * characters, and a 36-character or shorter id is returned unchanged. A null id throws
         * NullPointerException.
         */
        private String processInvocationId(String id) {
            Preconditions.checkNotNull(id);
            if (id.length() > 36) {
                return id.substring(0, 36);
            } else {
                return id;
            }
        }

        /**
         * Reads getRequestPath, getHeaders, getScheme and getRemoteAddress by reflection on the
         * attributes value. It returns false when the attributes are missing or any step throws,
         * which makes process drop the event.
         */
        private boolean populateHttpAttributes(org.mule.runtime.api.event.Event notificationEvent,
                InvocationContext context) {
            try {
                TypedValue<?> httpRequestAttributesTV = notificationEvent.getMessage().getAttributes();
                if (httpRequestAttributesTV == null) {
                    LOGGER.debug("Missing HttpRequestAttributes");
                    return false;
                }
                Object httpRequestAttributes = httpRequestAttributesTV.getValue();

                Object requestPath = invokeViaReflection(httpRequestAttributes, "getRequestPath", Object.class);
                // A null request path makes toString throw; the catch below then returns false.
                context.setEndpoint(requestPath.toString());

                MultiMap<String, String> headers = invokeViaReflection(httpRequestAttributes, "getHeaders",
                        MultiMap.class);
                if (headers != null) {
                    if (headers.containsKey(Configuration.HTTP_APP_WORKER_HEADER)) {
                        context.setSourceHash(headers.get(Configuration.HTTP_APP_WORKER_HEADER));
                    }
                    if (headers.containsKey(HttpUtils.HOST_HEADER)) {
                        context.setHostHeader(headers.get(HttpUtils.HOST_HEADER));
                    }
                }

                // Forwarded headers win only when both the IP and the proto header are present. If
                // only one is present, protocol and remote host come from the attributes instead.
                if (headers != null && headers.containsKey(HttpUtils.X_FORWARD_IP_HEADER)
                        && headers.containsKey(HttpUtils.X_FORWARD_PROTO_HEADER)) {
                    context.setRemoteHost(headers.get(HttpUtils.X_FORWARD_IP_HEADER));
                    // The protocol is lowercased on both branches, so values such as HTTP and http
                    // are stored the same way.
                    context.setProtocol(headers.get(HttpUtils.X_FORWARD_PROTO_HEADER).toLowerCase());
                } else {
                    Object scheme = invokeViaReflection(httpRequestAttributes, "getScheme", Object.class);
                    if (scheme != null) {
                        context.setProtocol(scheme.toString().toLowerCase());
                    }

                    Object remoteAddress = invokeViaReflection(httpRequestAttributes, "getRemoteAddress", Object.class);
                    if (remoteAddress != null) {
                        // If the address cannot be parsed, the remote host stays unset, but the
                        // event is still emitted.
                        String remoteHost = HttpUtils.parseHttpRemoteAddress(remoteAddress.toString());
                        if (remoteHost != null) {
                            context.setRemoteHost(remoteHost);
                        }
                    }
                }

                return true;
            } catch (Exception e) {
                // Logged at debug level only, so dropped HTTP events leave no trace at the default
                // levels.
                LOGGER.debug("Exception while extracting inbound data", e);
                return false;
            }
        }
    }

}
