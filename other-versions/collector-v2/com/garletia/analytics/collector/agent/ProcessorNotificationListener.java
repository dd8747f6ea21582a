/*
 * Listens to Mule message processor notifications and forwards each one, paired with an invocation
 * id, to a per-application outbound pipeline from the registry. For HTTP requesters it counts
 * outbound invocations and can add a worker-hash outbound header. The pipeline's
 * NotificationTransformer turns each notification into at most one InvocationContext event and
 * drops every other action. The worker hash is computed once and shared by the header and every
 * context.
 */
package com.garletia.analytics.collector.agent;

import com.google.common.base.CaseFormat;
import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.metrics.InvocationContext;
import com.garletia.analytics.collector.metrics.NodeType;
import com.garletia.analytics.collector.metrics.PipelineRegistry;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventMapper;
import com.garletia.analytics.collector.pipeline.EventPipeline;

import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nullable;

import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.api.context.notification.MessageProcessorNotificationListener;
import org.mule.api.context.notification.ServerNotification;
import org.mule.api.endpoint.EndpointURI;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.transport.PropertyScope;
import org.mule.context.notification.MessageProcessorNotification;
import org.mule.endpoint.DefaultOutboundEndpoint;
import org.mule.module.http.internal.request.DefaultHttpRequester;

public class ProcessorNotificationListener extends AbstractListener implements MessageProcessorNotificationListener<MessageProcessorNotification> {

    /**
     * Generated once per application in the constructor; used both as the injected header value
     * and as each context's source hash.
     */
    @Nullable
    private final String workerHash;

    /**
     * Built with a NotificationTransformer, so every submitted envelope is converted by its
     * process method.
     */
    private final EventPipeline<NotificationEnvelope> metricPipeline;

    /**
     * Carries the id computed in onNotification so the transformer uses it instead of deriving one
     * itself.
     */
    private static class NotificationEnvelope {
        MessageProcessorNotification notification;
        String invocationId;

        NotificationEnvelope(MessageProcessorNotification notification, String invocationId) {
            this.notification = notification;
            this.invocationId = invocationId;
        }
    }

    public ProcessorNotificationListener(Configuration configuration, MuleContext muleContext,
                                         PipelineRegistry pipelineRegistry, String appId) {
        super(configuration, muleContext);
        // Assigned before the pipeline is created, so the transformer can read workerHash from its
        // first event.
        this.workerHash = configuration.generateWorkerHash(appId);
        this.metricPipeline = pipelineRegistry.createOutboundPipeline(appId, new NotificationTransformer());
    }

    @Override
    public void onNotification(MessageProcessorNotification notification) {
        // Both the invocation id and the header need the message, so notifications without one are
        // dropped.
        if (notification.getSource() == null || notification.getSource().getMessage() == null) {
            return;
        }

        String invocationId;
        if (notification.getProcessor() instanceof DefaultHttpRequester) {
            // 1601: message processor pre invoke
            if (notification.getAction() == 1601) {
                incrementOutboundInvocationCounter();
                // The header is skipped when header injection is disabled in the configuration;
                // the counter is still incremented.
                if (!configuration.isHeaderInjectionDisabled()) {
                    MuleMessage message = notification.getSource().getMessage();
                    message.setProperty("x-anypnt-app-worker", workerHash, PropertyScope.OUTBOUND);
                }
            }
            // For HTTP requesters the id comes from the message's unique id for every action, not
            // only pre invoke.
            invocationId = generateOutboundInvocationId(notification.getSource().getMessage().getUniqueId());
        } else {
            // For any other processor the id is the root id followed by the processor path; root
            // "abc" and path "/flow/processors/0" give "abc/flow/processors/0".
            invocationId = notification.getSource().getMessage().getMessageRootId() + notification.getProcessorPath();
        }

        NotificationEnvelope envelope = new NotificationEnvelope(notification, invocationId);
        metricPipeline.submit(new Event<>(envelope));
    }

    private class NotificationTransformer implements EventMapper<NotificationEnvelope, InvocationContext> {
        /**
         * Factory method implementation for converting event to invocation context.
         * It is generally expected that this method should produce zero or one
         * output events from one input, though it is not a requirement.
         *
         * @param event incoming event
         * @return collection of outgoing events
         */
        @Override
        public Collection<Event<InvocationContext>> process(Event<NotificationEnvelope> event) {
            MessageProcessorNotification notification = event.getValue().notification;
            try {
                InvocationContext context = new InvocationContext();
                if (notification.getAction() == 1601) {
                    context.setAction(InvocationContext.Action.PRE_INVOKE);
                } else if (notification.getAction() == 1602 ||
                        notification.getAction() == 1603) {
                    // Of the two other accepted codes, only the one whose action name is "message
                    // processor post invoke" is kept. It becomes an error or a success depending
                    // on whether an exception was thrown.
                    String name = ServerNotification.getActionName(notification.getAction());
                    if ("message processor post invoke".equals(name)) {
                        if (notification.getExceptionThrown() != null) {
                            context.setAction(InvocationContext.Action.POST_INVOKE_ERROR);
                        } else {
                            context.setAction(InvocationContext.Action.POST_INVOKE_SUCCESS);
                        }
                    } else {
                        return Collections.emptyList();
                    }
                } else {
                    return Collections.emptyList();
                }
                // Contexts whose connector cannot be resolved are dropped.
                if (!resolveNodeType(notification, context)) {
                    return Collections.emptyList();
                }
                context.setInvocationId(event.getValue().invocationId);
                context.setFlowName(notification.getResourceIdentifier());
                context.setSourceHash(workerHash);
                // The output event carries the notification's timestamp, not the time of
                // transformation.
                return Collections.singleton(new Event<>(notification.getTimestamp(), context));
            } finally {
                // Runs on every path, including early empty returns and exceptions.
                resetAccess(notification.getSource().getMessage());
            }
        }
    }

    /**
     * A null processor returns false. An HTTP requester maps to the HTTP connector. An outbound
     * endpoint with a URI scheme maps to OTHER, with the scheme converted from lower to upper
     * camel case as the remote host, so "jms" becomes "Jms". Anything else is delegated to
     * resolveType.
     */
    boolean resolveNodeType(MessageProcessorNotification notification, InvocationContext context) {
        MessageProcessor messageProcessor = notification.getProcessor();
        if (messageProcessor == null) {
            return false;
        }
        if (messageProcessor instanceof DefaultHttpRequester) {
            context.setConnector(NodeType.HTTP.getProcessorName());
            return true;
        }
        if (messageProcessor instanceof DefaultOutboundEndpoint) {
            EndpointURI uri = ((DefaultOutboundEndpoint) messageProcessor).getEndpointURI();
            if (uri != null) {
                String scheme = uri.getScheme();
                if (scheme != null) {
                    context.setConnector(NodeType.OTHER.getProcessorName());
                    context.setRemoteHost(CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_CAMEL, scheme));
                    return true;
                }
            }
        }
        return resolveType(context, messageProcessor);
    }
}
