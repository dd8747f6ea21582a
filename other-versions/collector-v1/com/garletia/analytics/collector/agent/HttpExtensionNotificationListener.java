/*
 * Turns Mule extension notifications into outbound-invocation metric events. Each notification is
 * wrapped and submitted to a pipeline that the registry creates for this app under
 * OUTBOUND_INVOCATION. The pipeline applies the inner transformer, which keeps only HTTP-component
 * notifications whose action identifier is REQUEST_START. It maps each one to a single PRE_INVOKE
 * InvocationContext carrying the invocation id, the flow name and the URI parts, and every other
 * notification yields no events.
 */
package com.garletia.analytics.collector.agent;

import com.garletia.analytics.collector.config.Metrics;
import com.garletia.analytics.collector.config.NodeType;
import com.garletia.analytics.collector.config.PipelineRegistry;
import com.garletia.analytics.collector.log.LogWriter;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventMapper;
import com.garletia.analytics.collector.pipeline.EventPipeline;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.runtime.api.notification.ExtensionNotification;
import org.mule.runtime.api.notification.ExtensionNotificationListener;

public class HttpExtensionNotificationListener extends AbstractListener implements ExtensionNotificationListener {
    protected static final Logger LOGGER = LogManager.getLogger(HttpExtensionNotificationListener.class);

    protected static final String REQUEST_START_ACTION = "REQUEST_START";
    private final EventPipeline<ExtensionNotification> metricPipeline;

    /**
     * The pipeline is bound to appId and the transformer at construction, so one listener instance
     * reports under a single app.
     */
    public HttpExtensionNotificationListener(PipelineRegistry pipelineRegistry, LogWriter logWriter, String appId) {
        metricPipeline = pipelineRegistry.createPipeline(appId,
                Metrics.OUTBOUND_INVOCATION,
                new ExtensionNotificationTransformer());
    }

    @Override
    public void onNotification(ExtensionNotification notification) {
        // No filtering happens here; every notification is submitted and the transformer decides
        // what to keep.
        metricPipeline.submit(new Event<>(notification));
    }

    /**
     * A non-static inner class, so it can call helpers the listener inherits, such as
     * getComponentName and getInvocationId.
     */
    private class ExtensionNotificationTransformer implements EventMapper<ExtensionNotification, InvocationContext> {

        @Override
        public Collection<Event<InvocationContext>> process(Event<ExtensionNotification> e) {
            ExtensionNotification notification = e.getValue();

            String componentId = getComponentName(notification.getComponent());
            // Putting the constant first means a null component name fails the match instead of
            // throwing.
            if (!NodeType.HTTP.getProcessorName().equals(componentId)) {
                return Collections.emptyList();
            }

            // Without this check, the getIdentifier call below would throw on notifications that
            // carry no action.
            if (notification.getAction() == null) {
                return Collections.emptyList();
            }

            String identifier = notification.getAction().getIdentifier();
            if (REQUEST_START_ACTION.equals(identifier)) {
                InvocationContext.Action action = InvocationContext.Action.PRE_INVOKE;
                InvocationContext context = new InvocationContext();
                context.setConnector(NodeType.HTTP.getProcessorName());
                context.setAction(action);
                context.setInvocationId(getInvocationId(notification.getEvent(), notification.getComponent()));
                // The flow name stays unset when the component or its location is missing, but the
                // event is still emitted.
                if (notification.getComponent() != null && notification.getComponent().getLocation() != null) {
                    context.setFlowName(notification.getComponent().getLocation().getRootContainerName());
                }

                // With no data value, the context is emitted without endpoint, host, port or
                // protocol.
                if (notification.getData() != null && notification.getData().getValue() != null) {
                    try {
                        String uriValue = invokeViaReflection(notification.getData().getValue(), "getUri", String.class);
                        if (uriValue != null) {
                            URI uri = new URI(uriValue);
                            context.setEndpoint(uri.getPath());
                            context.setRemoteHost(uri.getHost());
                            int port = uri.getPort();
                            context.setRemotePort(port >= 0 ? Integer.toString(port) : null);
                            context.setProtocol(uri.getScheme());
                        }
                    } catch (Exception ex) {
                        // Any failure, including a URISyntaxException from a malformed URI, drops
                        // the whole event rather than emitting a partial context.
                        LOGGER.debug("Exception while resolving URI", ex);
                        return Collections.emptyList();
                    }
                }
                return Collections.singleton(new Event<>(context));
            } else {
                return Collections.emptyList();
            }
        }
    }
}
