/*
 * Turns Mule extension notifications from HTTP requester calls into outbound invocation records
 * for one application. The listener does no work itself: it wraps each notification in an event
 * and submits it to an outbound pipeline built with the inner mapper. The mapper drops anything
 * that lacks a component, a location or an action, that is not an HTTP component, or whose action
 * is not a request start. What passes becomes one pre-invoke context, with the URI parts added
 * when the notification data can supply them.
 */
package com.garletia.analytics.collector.agent;

import com.garletia.analytics.collector.log.LogWriter;
import com.garletia.analytics.collector.metrics.InvocationContext;
import com.garletia.analytics.collector.metrics.NodeType;
import com.garletia.analytics.collector.metrics.PipelineRegistry;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventMapper;
import com.garletia.analytics.collector.pipeline.EventPipeline;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.notification.ExtensionNotification;
import org.mule.runtime.api.notification.ExtensionNotificationListener;

/**
 * Listener for Extension Notification generated from an HTTP Extension call
 * within the application.
 *
 */
public class HttpExtensionNotificationListener extends AbstractListener implements ExtensionNotificationListener {

    protected static final Logger LOGGER = LogManager.getLogger(HttpExtensionNotificationListener.class);

    /**
     * Only this action identifier is mapped; any other action of an HTTP component yields no
     * event.
     */
    protected static final String REQUEST_START_ACTION = "REQUEST_START";

    private final EventPipeline<ExtensionNotification> metricPipeline;

    public HttpExtensionNotificationListener(PipelineRegistry pipelineRegistry, LogWriter logWriter, String appId) {
        // The mapper is an inner class, so each listener builds its own pipeline, bound to this
        // instance and to the given application id.
        this.metricPipeline = pipelineRegistry.createOutboundPipeline(appId, new ExtensionNotificationTransformer());
    }

    @Override
    public void onNotification(ExtensionNotification notification) {
        LOGGER.debug("ExtensionNotification: {}", notification);

        // Don't do anything here, no exception handling. The conversion is
        // done within the pipeline.
        metricPipeline.submit(new Event<>(notification));
    }

    /**
     * Uses the component name, invocation id and reflection helpers of the enclosing listener, and
     * returns either an empty collection or exactly one event.
     */
    private class ExtensionNotificationTransformer
            implements EventMapper<ExtensionNotification, InvocationContext> {

        @Override
        public Collection<Event<InvocationContext>> process(Event<ExtensionNotification> event) {
            ExtensionNotification notification = event.getValue();

            Component component = notification.getComponent();
            // Each guard below returns an empty collection, so the pipeline emits nothing for that
            // notification instead of failing.
            if (component == null) {
                LOGGER.debug("No component from notification");
                return Collections.emptyList();
            }

            ComponentLocation location = component.getLocation();
            if (location == null) {
                LOGGER.debug("No component location from notification");
                return Collections.emptyList();
            }

            String componentId = getComponentName(component);
            // The node type is derived from the component name, and every type but HTTP is
            // dropped.
            NodeType type = NodeType.getTypeFromProcessor(componentId);
            if (NodeType.HTTP != type) {
                LOGGER.debug("Non-HTTP component not handled");
                return Collections.emptyList();
            }

            if (notification.getAction() == null) {
                LOGGER.debug("No action from notification");
                return Collections.emptyList();
            }

            if (!REQUEST_START_ACTION.equals(notification.getAction().getIdentifier())) {
                LOGGER.debug("Post invoke action not handled");
                return Collections.emptyList();
            }

            InvocationContext context = new InvocationContext();
            // The connector name comes from the resolved node type, not from the raw component
            // name.
            context.setConnector(type.getProcessorName());
            context.setAction(InvocationContext.Action.PRE_INVOKE);
            // The invocation id comes from the event and component, not from a truncated context
            // id as on the inbound side.
            context.setInvocationId(getInvocationId(notification.getEvent(), component));
            // The root container name is the flow that holds the component.
            context.setFlowName(location.getRootContainerName());

            // The URI is read from the notification data via reflection
            if (notification.getData() != null && notification.getData().getValue() != null) {
                try {
                    // The data value is typed only as an object here, so its getUri method is
                    // looked up by name and expected to return a String.
                    String uriString = invokeViaReflection(notification.getData().getValue(), "getUri", String.class);
                    // A null URI from getUri likewise leaves those fields unset but still emits
                    // the event.
                    if (uriString != null) {
                        URI uri = new URI(uriString);
                        context.setEndpoint(uri.getPath());
                        context.setRemoteHost(uri.getHost());
                        int port = uri.getPort();
                        context.setRemotePort(port >= 0 ? Integer.toString(port) : null);
                        context.setProtocol(uri.getScheme());
                    }
                } catch (Exception e) {
                    // A malformed URI or a failed reflective call drops the whole event.
                    LOGGER.debug("Exception while resolving URI", e);
                    return Collections.emptyList();
                }
            }

            LOGGER.debug("Outbound invocation: {}", context);
            // The emitted event keeps the incoming event's time, not the time of mapping.
            return Collections.singleton(new Event<>(event.getTime(), context));
        }

    }

}
