/*
 * Turns message processor notifications into outbound InvocationContext events for the
 * application's outbound pipeline. onNotification only wraps and submits each notification. The
 * filtering and mapping happen later, when the pipeline calls
 * ProcessorNotificationTransformer.process, which returns no event or exactly one. Core (MULE)
 * components are dropped, and so are OTHER components whose derived host Metrics.shouldExclude
 * rejects. Pre-invoke carries the remote host and operation, post-invoke carries success or error,
 * and both carry the invocation id and flow name.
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.notification.MessageProcessorNotification;
import org.mule.runtime.api.notification.MessageProcessorNotificationListener;

/**
 * Turns the processor notifications of outbound components (connectors such as HTTP requests or
 * databases, not the core or in-app modules) into outbound InvocationContext events. An HTTP
 * request's start comes from its REQUEST_START extension notification, so only its post-invoke is
 * taken here; both carry the same invocation id.
 */
public class ProcessorNotificationListener extends AbstractListener
        implements MessageProcessorNotificationListener<MessageProcessorNotification> {

    private static final Logger LOGGER = LogManager.getLogger(ProcessorNotificationListener.class);

    private final EventPipeline<MessageProcessorNotification> metricPipeline;

    /**
     * The logWriter argument is not stored. Only the pipeline is kept.
     */
    public ProcessorNotificationListener(PipelineRegistry pipelineRegistry, LogWriter logWriter, String appId) {
        this.metricPipeline = pipelineRegistry.createOutboundPipeline(appId, new ProcessorNotificationTransformer());
    }

    @Override
    public void onNotification(MessageProcessorNotification notification) {
        LOGGER.debug("MessageProcessorNotification: {}", notification);
        // No checks happen here, so even an unsupported notification is queued, and it is dropped
        // later in process.
        metricPipeline.submit(new Event<>(notification));
    }

    private class ProcessorNotificationTransformer
            implements EventMapper<MessageProcessorNotification, InvocationContext> {

        @Override
        public Collection<Event<InvocationContext>> process(Event<MessageProcessorNotification> event) {
            MessageProcessorNotification notification = event.getValue();
            Component component = notification.getComponent();
            String componentId = getComponentName(component);
            // && binds tighter than ||, so an OTHER type is dropped only when its host is
            // excluded. For example, an OTHER component whose host passes shouldExclude still
            // produces events.
            NodeType type = NodeType.getTypeFromProcessor(componentId);
            if (componentId == null || NodeType.MULE == type
                    || NodeType.OTHER == type && Metrics.shouldExclude(type.getHostNameFromType(componentId))) {
                LOGGER.debug("Not an outbound component: {}", componentId);
                return Collections.emptyList();
            }

            InvocationContext context = new InvocationContext();
            switch (notification.getAction().getActionId()) {
                // An HTTP request's pre-invoke is skipped because its start comes from the
                // REQUEST_START extension notification. Only its post-invoke is mapped here.
                case MessageProcessorNotification.MESSAGE_PROCESSOR_PRE_INVOKE:
                    if (NodeType.HTTP == type) {
                        return Collections.emptyList();
                    }
                    context.setAction(InvocationContext.Action.PRE_INVOKE);
                    // Only pre-invoke records the host and operation. Post-invoke relies on the
                    // invocation id to be matched with its start.
                    context.setRemoteHost(type.getHostNameFromType(componentId));
                    context.setOperation(getComponentOperation(component));
                    break;
                case MessageProcessorNotification.MESSAGE_PROCESSOR_POST_INVOKE:
                    // Any exception on the notification turns the result into POST_INVOKE_ERROR,
                    // regardless of the exception's type.
                    context.setAction(notification.getException() == null
                            ? InvocationContext.Action.POST_INVOKE_SUCCESS : InvocationContext.Action.POST_INVOKE_ERROR);
                    break;
                default:
                    LOGGER.debug("Unsupported action: {}", notification.getAction().getActionId());
                    return Collections.emptyList();
            }
            context.setConnector(type.getProcessorName());
            // The id is built from the notification's event and the component, so the start and
            // the post-invoke of one call get the same id.
            context.setInvocationId(getInvocationId(notification.getEvent(), component));
            // The flow name is the component location's root container, such as the flow that
            // holds the processor.
            context.setFlowName(component.getLocation().getRootContainerName());
            LOGGER.debug("Outbound invocation: {}", context);
            // The notification's own timestamp is used, not the time the pipeline runs, so
            // queueing delay does not skew response times.
            return Collections.singleton(new Event<>(notification.getTimestamp(), context));
        }
    }
}
