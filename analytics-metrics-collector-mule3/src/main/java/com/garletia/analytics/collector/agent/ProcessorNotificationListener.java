/*
 * Listens to message processor notifications and turns those from outbound processors into
 * InvocationContext events, which it submits to an outbound pipeline created for the application.
 * onNotification runs on the notifying thread. It drops notifications that have no message, counts
 * outgoing HTTP requests and can tag them with the worker hash header, then wraps the notification
 * with a computed invocation id. The inner NotificationTransformer, run by the pipeline, maps the
 * pre- and post-invoke actions, resolves the connector and HTTP base path, and fills in the id,
 * flow name and source hash. Every other notification yields no events. Each transform ends with
 * resetAccess on the message.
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

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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
import org.mule.util.AttributeEvaluator;

public class ProcessorNotificationListener extends AbstractListener
        implements MessageProcessorNotificationListener<MessageProcessorNotification> {

    private static final Logger LOGGER = LogManager.getLogger(ProcessorNotificationListener.class);
    /**
     * Marked nullable, so both the injected header value and the context's sourceHash can be null.
     */
    @Nullable
    private final String workerHash;
    private final EventPipeline<NotificationEnvelope> metricPipeline;

    /**
     * Carries the id computed in onNotification next to the notification, so the transformer
     * reuses it instead of deriving it again.
     */
    private static class NotificationEnvelope {
        MessageProcessorNotification notification;
        String invocationId;

        NotificationEnvelope(MessageProcessorNotification notification, String invocationId) {
            this.notification = notification;
            this.invocationId = invocationId;
        }
    }

    public ProcessorNotificationListener(Configuration configuration,
            MuleContext muleContext,
            PipelineRegistry pipelineRegistry,
            String appId) {
        super(configuration, muleContext);
        workerHash = configuration.generateWorkerHash(appId);
        metricPipeline = pipelineRegistry.createOutboundPipeline(appId, new NotificationTransformer());
    }

    @Override
    public void onNotification(MessageProcessorNotification notification) {
        LOGGER.debug("MessageProcessorNotification: {}", notification);
        // Checked before any counting, since every later step reads the message.
        if (null == notification.getSource() || null == notification.getSource().getMessage()) {
            LOGGER.debug("No mule message from notification");
            return;
        }

        String invocationId;
        // For HTTP requesters the counter and header apply only at pre-invoke, but both pre- and
        // post-invoke notifications get an id built from the message's unique id.
        if (notification.getProcessor() instanceof DefaultHttpRequester) {
            if (notification.getAction() == MessageProcessorNotification.MESSAGE_PROCESSOR_PRE_INVOKE) {
                incrementOutboundInvocationCounter();
                if (configuration.isHeaderInjectionEnabled()) {
                    MuleMessage message = notification.getSource().getMessage();
                    // Set at pre-invoke with OUTBOUND scope so it is among the outgoing properties
                    // when the requester sends.
                    message.setProperty(Configuration.HTTP_APP_WORKER_HEADER, workerHash, PropertyScope.OUTBOUND);
                }
            }
            invocationId = generateOutboundInvocationId(notification.getSource().getMessage().getUniqueId());
        } else {
            // Other processors use root id plus processor path; root "abc" with path
            // "/f/processors/2" gives "abc/f/processors/2".
            invocationId = notification.getSource().getMessage().getMessageRootId() + notification.getProcessorPath();
        }
        NotificationEnvelope envelope = new NotificationEnvelope(notification, invocationId);
        // Mapping is deferred to the pipeline's NotificationTransformer.
        metricPipeline.submit(new Event<>(envelope));
    }

    private class NotificationTransformer implements EventMapper<NotificationEnvelope, InvocationContext> {

        @Override
        public Collection<Event<InvocationContext>> process(Event<NotificationEnvelope> event) {
            MessageProcessorNotification notification = event.getValue().notification;
            try {
                InvocationContext context = new InvocationContext();
                // Base path is resolved only for pre-invoke, before the node type check, so it is
                // set even on contexts later discarded.
                if (MessageProcessorNotification.MESSAGE_PROCESSOR_PRE_INVOKE == notification.getAction()) {
                    context.setAction(InvocationContext.Action.PRE_INVOKE);
                    resolveBasePath(context, notification);
                } else if (MessageProcessorNotification.MESSAGE_PROCESSOR_POST_INVOKE == notification.getAction() || 1603 == notification.getAction()) {
                    // The notification has an exceptionThrown field that will be null if the processor was executed
                    // successfully
                    String actionName = ServerNotification.getActionName(notification.getAction());
                    // Only the action whose name is "message processor post invoke" passes; any
                    // other code admitted by the condition above returns no events.
                    if (!("message processor post invoke".equals(actionName))) {
                        LOGGER.debug("Unsupported action name: {}", actionName);
                        return Collections.emptyList();
                    }
                    // Success versus error depends only on whether the notification recorded a
                    // thrown exception.
                    context.setAction(
                            notification.getExceptionThrown() == null
                                    ? InvocationContext.Action.POST_INVOKE_SUCCESS
                                    : InvocationContext.Action.POST_INVOKE_ERROR);
                } else {
                    LOGGER.debug("Unsupported action: {}", notification.getAction());
                    return Collections.emptyList();
                }

                // Processors that no resolver recognises produce no event.
                if (!resolveNodeType(notification, context)) {
                    LOGGER.debug("Message processor not handled: {}", notification.getProcessor());
                    return Collections.emptyList();
                }

                // Resolve invocation context fields
                context.setInvocationId(event.getValue().invocationId);
                context.setFlowName(notification.getResourceIdentifier());
                context.setSourceHash(workerHash);
                LOGGER.debug("Outbound invocation: {}", context);

                // The event takes the notification's timestamp, not the time of transformation.
                return Collections.singleton(new Event<>(notification.getTimestamp(), context));
            } finally {
                // Runs on every return path and on exceptions, so each transformed notification's
                // message gets resetAccess.
                resetAccess(notification.getSource().getMessage());
            }
        }
    }

    /**
     * Tries in order: null processor (false), HTTP requester, outbound endpoint with a URI scheme,
     * then falls back to resolveType.
     */
    boolean resolveNodeType(MessageProcessorNotification notification, InvocationContext context) {
        // Check to see if this is a HTTP requester or a generic outbound endpoint or send. Others
        // types of requesters are not of interest at the moment.
        MessageProcessor messageProcessor = notification.getProcessor();
        if (messageProcessor == null) {
            return false;
        } else if (messageProcessor instanceof DefaultHttpRequester) {
            context.setConnector(NodeType.HTTP.getProcessorName());
            return true;
        } else if (messageProcessor instanceof DefaultOutboundEndpoint) {
            EndpointURI uri = ((DefaultOutboundEndpoint) messageProcessor).getEndpointURI();
            if (uri != null) {
                String scheme = uri.getScheme();
                if (scheme != null) {
                    context.setConnector(NodeType.OTHER.getProcessorName());
                    // The scheme goes from lowerCamel to UpperCamel, so "jms" becomes "Jms", and
                    // it is stored as the remote host.
                    context.setRemoteHost(CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_CAMEL, scheme));
                    return true;
                }
            }
        }
        // Reached by outbound endpoints lacking a URI or scheme and by every other processor type.
        return resolveType(context, messageProcessor, true);
    }

    private void resolveBasePath(InvocationContext context, MessageProcessorNotification notification) {
        MessageProcessor processor = notification.getProcessor();
        if (processor instanceof DefaultHttpRequester) {
            try {
                // Reads the private field reflectively with forced access; any failure is only
                // logged at debug level and basePath stays unset.
                Object basePath = FieldUtils.readField(processor, "basePath", true);
                if (basePath instanceof AttributeEvaluator) {
                    AttributeEvaluator eval = (AttributeEvaluator) basePath;
                    // The raw value is stored unevaluated, so an expression is kept as written.
                    String rawValue = eval.getRawValue();
                    context.setBasePath(rawValue);
                }
            } catch (Exception e) {
                LOGGER.debug("Failed to resolve basePath in {}", notification);
            }
        }
    }
}
