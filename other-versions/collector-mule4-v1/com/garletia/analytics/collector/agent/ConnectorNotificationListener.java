/*
 * Turns Mule connector message notifications into inbound-invocation metrics. onNotification
 * submits each notification to a per-application pipeline. The pipeline's mapper drops
 * notifications with an unknown action, missing event data or a component type of OTHER, and
 * otherwise builds one InvocationContext. For HTTP pre-invoke notifications it reads the request
 * attributes by reflection to get the endpoint, headers, client address and protocol. For HTTP
 * post-invoke notifications it takes a client id from the authentication. Other connectors get
 * their host and operation from the component. An empty result drops the notification, and a
 * single-element result emits one event stamped with the notification time.
 */
package com.garletia.analytics.collector.agent;

import com.garletia.analytics.collector.log.LogWriter;
import com.garletia.analytics.collector.metrics.InvocationContext;
import com.garletia.analytics.collector.metrics.InvocationContext.Action;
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

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.notification.ConnectorMessageNotification;
import org.mule.runtime.api.notification.ConnectorMessageNotificationListener;
import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.util.MultiMap;

public class ConnectorNotificationListener extends AbstractListener
    implements ConnectorMessageNotificationListener<ConnectorMessageNotification> {

  private static final Logger LOGGER = LogManager.getLogger(ConnectorNotificationListener.class);
  private static final Pattern REMOTE_ADDRESS_PATTERN = Pattern.compile("([^/]*)/(.*):(.*)");
  private static final String HOST_HEADER = "host";
  private static final String X_FORWARD_FOR_HEADER = "x-forwarded-for";
  private static final String X_FORWARD_FOR_PROTO = "x-forwarded-proto";
  private static final String X_FORWARD_FOR_PORT = "x-forwarded-port";
  private final EventPipeline<ConnectorMessageNotification> metricPipeline;

  /**
   * The pipeline is obtained from the registry at construction, keyed by the application id and
   * the inbound-invocation metric, with this listener's mapper as its transform.
   */
  public ConnectorNotificationListener(
      PipelineRegistry pipelineRegistry, LogWriter logWriter, String appId) {

    // create listener pipeline
    metricPipeline =
        pipelineRegistry.createPipeline(
            appId, Metrics.INBOUND_INVOCATION, new ConnectorMessageNotificationTransformer());
  }

  /**
   * No filtering happens here; every notification is submitted, and the mapper decides what is
   * kept.
   */
  @Override
  public void onNotification(ConnectorMessageNotification connectorMessageNotification) {
    // feed the pipeline with notifications
    metricPipeline.submit(new Event<>(connectorMessageNotification));
  }

  private class ConnectorMessageNotificationTransformer
      implements EventMapper<ConnectorMessageNotification, InvocationContext> {

    @Override
    public Collection<Event<InvocationContext>> process(
        Event<ConnectorMessageNotification> event) {
      ConnectorMessageNotification notification = event.getValue();

      // check notification is valid
      if (notification.getAction() == null) {
        return Collections.emptyList();
      }

      Action action;
      // Only these three action ids produce a metric, and any other id returns an empty result.
      switch (notification.getAction().getActionId()) {
        case 801:
          action = Action.PRE_INVOKE;
          break;
        case 805:
          action = Action.POST_INVOKE_SUCCESS;
          break;
        case 806:
          action = Action.POST_INVOKE_ERROR;
          break;
        default:
          return Collections.emptyList();
      }
      Component component = notification.getComponent();
      // Later steps dereference the component and the event's message, context and id, so a
      // notification missing any of them is dropped here.
      if (component == null
          || notification.getEvent() == null
          || notification.getEvent().getMessage() == null
          || notification.getEvent().getContext() == null
          || notification.getEvent().getContext().getId() == null) {
        return Collections.emptyList();
      }
      String componentId = AbstractListener.getComponentName(component);

      // The type comes from the identifier's namespace, and only namespaces that NodeType
      // recognizes produce a metric.
      NodeType type = NodeType.getTypeFromProcessor(componentId);
      if (NodeType.OTHER == type) {
        return Collections.emptyList();
      }

      InvocationContext context = new InvocationContext();
      context.setConnector(type.getProcessorName());
      context.setAction(action);
      // The invocation id keeps at most 36 characters of the event context id, and the flow name
      // is the notification's resource identifier.
      context.setInvocationId(processInvocationId(notification.getEvent().getContext().getId()));
      context.setFlowName(notification.getResourceIdentifier());

      if (NodeType.HTTP == type) {

        if (action == Action.PRE_INVOKE) {
          // When the HTTP attributes cannot be read, the whole notification is dropped, even if
          // the context is already partly filled.
          if (!populateHttpAttributes(notification, context)) {
            return Collections.emptyList();
          }

        } else {
          Optional<Authentication> auth = notification.getEvent().getAuthentication();
          // The client id is set only when the authentication property is a String; other values
          // are ignored.
          if (auth.isPresent() && auth.get().getProperties() != null) {

            Object val = auth.get().getProperties().get("clientId");
            if (val instanceof String) {
              context.setClientId((String) val);
            }
          }
        }

      } else {
        // The remote host is derived by NodeType from the namespace, and the operation is the
        // identifier's name part.
        context.setRemoteHost(type.getHostNameFromType(componentId));
        context.setOperation(AbstractListener.getComponentOperation(component));
      }
      // The notification's own timestamp is carried as the event time.
      return Collections.singleton(new Event<>(notification.getTimestamp(), context));
    }

    /**
     * Null passes through unchanged. Example: a 40-character id becomes its first 36 characters.
     */
    private String processInvocationId(String id) {
      // Trim the invocation id to at most 36 characters.
      if (id != null && id.length() > 36) {
        return id.substring(0, 36);
      }
      return id;
    }

    /**
     * Returns true only when the endpoint and a remote host were resolved. Any exception,
     * including a null result from a reflected getter, is caught and returns false with a debug
     * log.
     */
    private boolean populateHttpAttributes(
        ConnectorMessageNotification notification, InvocationContext context) {
      try {
        // retrieve httpAttributes
        TypedValue<?> httpRequestAttributesTV =
            notification.getEvent().getMessage().getAttributes();
        if (httpRequestAttributesTV == null) {
          LOGGER.debug("Missing HttpRequestAttributes");
          return false;
        }
        Object httpRequestAttributes = httpRequestAttributesTV.getValue();

        // the attributes are read via reflection, so the concrete attributes class does not matter

        // request path
        Object requestPath =
            invokeViaReflection(httpRequestAttributes, "getRequestPath", Object.class);
        context.setEndpoint(requestPath.toString());

        // headers
        MultiMap<String, String> headers =
            invokeViaReflection(httpRequestAttributes, "getHeaders", MultiMap.class);

        // Missing headers leave the source hash and host header unset, and the address then comes
        // from the remote-address branch.
        if (headers != null) {
          if (headers.containsKey("x-anypnt-app-worker")) {
            context.setSourceHash(headers.get("x-anypnt-app-worker"));
          }

          if (headers.containsKey(HOST_HEADER)) {
            context.setHostHeader(headers.get(HOST_HEADER));
          }
        }

        // client ip & protocol
        // use x-forwarded-for header
        if (headers != null
            && headers.containsKey(X_FORWARD_FOR_HEADER)
            && headers.containsKey(X_FORWARD_FOR_PROTO)) {
          context.setRemoteHost(headers.get(X_FORWARD_FOR_HEADER));
          context.setProtocol(headers.get(X_FORWARD_FOR_PROTO).toLowerCase());
          context.setRemotePort(headers.get(X_FORWARD_FOR_PORT));

        } else {
          // no x-forward-for header
          // get scheme from httpRequestAttributes
          Object scheme = invokeViaReflection(httpRequestAttributes, "getScheme", Object.class);
          context.setProtocol(scheme.toString().toLowerCase());

          // parse host and port from the remote address
          Object remoteAddress =
              invokeViaReflection(httpRequestAttributes, "getRemoteAddress", Object.class);
          // find accepts the first match anywhere in the string; a string with no slash or no
          // colon fails and drops the notification.
          Matcher ipMatcher = REMOTE_ADDRESS_PATTERN.matcher(remoteAddress.toString());

          if (ipMatcher.find()) {
            String host = ipMatcher.group(2);
            // An address such as "name/:8081" matches the pattern but has an empty host, so it is
            // rejected.
            if (StringUtils.isNotEmpty(host)) {
              context.setRemoteHost(host);
              context.setRemotePort(ipMatcher.group(3));
            } else {
              LOGGER.debug("Cannot resolve remote host");
              return false;
            }

          } else {
            LOGGER.debug("Cannot parse remote address {}", remoteAddress);
            return false;
          }
        }
        return true;

      } catch (Exception e) {
        LOGGER.debug("Exception while extracting inbound data", e);
        return false;
      }
    }
  }
}
