/*
 * Turns Mule message processor notifications into invocation events and submits them to a per-app
 * pipeline for aggregation. onNotification runs first: it drops notifications that have no
 * message, works out an invocation id, and on HTTP requester pre-invokes bumps a counter and can
 * add a worker-hash outbound property. It then wraps the notification and id in a
 * NotificationEnvelope and submits it. Inside the pipeline, NotificationTransformer maps the
 * action to an invocation phase and uses resolveNodeType to set the connector. If either step
 * fails, it returns an empty collection so the event is dropped.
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

import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mule.api.MuleMessage;
import org.mule.api.context.notification.MessageProcessorNotificationListener;
import org.mule.api.context.notification.ServerNotification;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.transport.PropertyScope;
import org.mule.context.notification.MessageProcessorNotification;
import org.mule.module.http.internal.request.DefaultHttpRequester;

/**
 * Listens for message processor pre- and post-invocation events, converts and delivers them into the specified
 * event pipeline for aggregation. This listener has the following responsibilities:
 * <p>
 *     <ul>
 *         <li>Normalize the notifications coming from different components.</li>
 *         <li>Inject HTTP request headers to track internal invocations.</li>
 *     </ul>
 * </p>
 */
public class ProcessorNotificationListener extends AbstractListener
        implements MessageProcessorNotificationListener<MessageProcessorNotification> {

    /**
     * Matches class names under org.mule.module. or org.mule.modules. and captures the next
     * package segment lazily, up to the first following dot: "org.mule.module.foo.Bar" gives group
     * 2 "foo".
     */
    private static final String PROCESSOR_REGEX = "^org\\.mule\\.(module|modules)\\.(.*?)\\.";

    private final Configuration configuration;

    private final Pattern processorPattern;

    /**
     * Computed once per listener from the configuration and app id. It is used both as the
     * injected header value and as each context's source hash.
     */
    private final String workerHash;

    /**
     * Created in the constructor with NotificationTransformer as its mapper, so every submitted
     * envelope passes through process below.
     */
    private final EventPipeline<NotificationEnvelope> metricPipeline;

    /**
     * Carries the notification together with the invocation id computed in onNotification, since
     * the transformer only receives the event value.
     */
    private static class NotificationEnvelope {
        MessageProcessorNotification notification;
        String invocationId;
    }

    public ProcessorNotificationListener(PipelineRegistry pipelineRegistry,
                                         LogWriter logWriter,
                                         Configuration configuration,
                                         String appId) {
        this.configuration = configuration;
        this.workerHash = configuration.generateWorkerHash(appId);

        this.processorPattern = Pattern.compile(PROCESSOR_REGEX);

        this.metricPipeline = pipelineRegistry.createPipeline(appId, Metrics.OUTBOUND_INVOCATION,
                new NotificationTransformer());
    }

    @Override
    public void onNotification(MessageProcessorNotification notification) {
        // Every later step reads the message's unique id, so notifications without a source
        // message are ignored entirely.
        if (notification.getSource() == null || notification.getSource().getMessage() == null) {
            return;
        }
        String invocationId;

        if (notification.getProcessor() instanceof DefaultHttpRequester) {
            // 1601: message processor pre-invoke
            if (notification.getAction() == 1601) {
                // Only pre-invoke notifications of HTTP requesters are counted, so each outbound
                // call is counted once rather than on both pre and post.
                incrementOutboundInvocationCounter();
                if (!configuration.isHeaderInjectionDisabled()) {
                    MuleMessage message = notification.getSource().getMessage();
                    // The header is set with outbound scope on the message about to be sent,
                    // carrying the worker hash unless the header-injection flag is set.
                    message.setProperty(Configuration.HTTP_APP_WORKER_HEADER, workerHash, PropertyScope.OUTBOUND);
                }
            }

            // HTTP requesters get their id from generateOutboundInvocationId on the message's
            // unique id instead of the processor-path form below.
            invocationId = generateOutboundInvocationId(notification.getSource().getMessage().getUniqueId());
        } else {
            // Pre and post notifications for the same processor and message produce the same id:
            // message id "abc" and path "/flow/processors/0" give "abc/flow/processors/0".
            invocationId = notification.getSource().getMessage().getUniqueId() + notification.getProcessorPath();
        }

        NotificationEnvelope envelope = new NotificationEnvelope();
        envelope.notification = notification;
        envelope.invocationId = invocationId;

        metricPipeline.submit(new Event<>(envelope));
    }

    /**
     * Runs inside the metric pipeline and yields either one timestamped InvocationContext or
     * nothing.
     */
    private class NotificationTransformer implements EventMapper<NotificationEnvelope, InvocationContext> {

        @Override
        public Collection<Event<InvocationContext>> process(Event<NotificationEnvelope> event) {
            MessageProcessorNotification notification = event.getValue().notification;

            InvocationContext context = new InvocationContext();

            if (notification.getAction() == 1601) {
                context.setAction(InvocationContext.Action.PRE_INVOKE);
            } else if (notification.getAction() == 1602 ||
                    notification.getAction() == 1603) {
                // Only accept actions whose registered name is the post-invoke one
                String actionName = ServerNotification.getActionName(notification.getAction());
                // Actions 1602 and 1603 are kept only when their registered name equals the
                // post-invoke name. Any other action code is dropped by the else branch.
                if (!"message processor post invoke".equals(actionName)) {
                    return Collections.emptyList();
                }
                // A post-invoke counts as an error exactly when the notification carries a thrown
                // exception.
                context.setAction(notification.getExceptionThrown() == null ?
                        InvocationContext.Action.POST_INVOKE_SUCCESS : InvocationContext.Action.POST_INVOKE_ERROR);
            } else {
                return Collections.emptyList();
            }

            // Contexts whose connector cannot be determined are discarded, so only HTTP requesters
            // and processors in the matched module packages are reported.
            if (!resolveNodeType(notification, context)) {
                return Collections.emptyList();
            }

            context.setInvocationId(event.getValue().invocationId);
            context.setFlowName(notification.getResourceIdentifier());
            context.setSourceHash(workerHash);

            // The event takes the notification's own timestamp rather than the time of mapping.
            return Collections.singleton(new Event<>(notification.getTimestamp(), context));
        }
    }

    /**
     * Sets the connector, and for module processors the remote host, on the context. It returns
     * false when no node type can be derived.
     */
    private boolean resolveNodeType(MessageProcessorNotification notification, InvocationContext context) {
        MessageProcessor messageProcessor = notification.getProcessor();

        if (messageProcessor == null) {
            return false;
        }

        // HTTP requesters are recognised by type before the regex, and no remote host is set for
        // them.
        if (messageProcessor instanceof DefaultHttpRequester) {
            context.setConnector(NodeType.HTTP.getProcessorName());
            return true;
        }

        String processorClassName = messageProcessor.getClass().getName();
        Matcher matcher = processorPattern.matcher(processorClassName);

        // NodeType turns the captured segment into a connector name and a host name. Classes
        // outside the two module packages fall through to false.
        if (matcher.find() && matcher.group(2) != null) {
            String processor = matcher.group(2);

            NodeType nodeType = NodeType.getTypeFromProcessor(processor);
            context.setConnector(nodeType.getProcessorName());
            context.setRemoteHost(nodeType.getHostNameFromType(processor));
            return true;
        }

        return false;
    }
}
