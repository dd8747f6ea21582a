/*
 * Produces outbound-invocation metrics from Mule extension notifications. Each notification is
 * submitted to a per-application pipeline. The pipeline's mapper keeps only REQUEST_START actions
 * from HTTP-namespace components and builds a PRE_INVOKE InvocationContext. That context holds an
 * id derived from the event and component location, the flow name, and the host, port, path and
 * scheme parsed from a URI read by reflection from the notification data.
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

import java.net.URI;
import java.util.Collection;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.notification.ExtensionNotification;
import org.mule.runtime.api.notification.ExtensionNotificationListener;

public class HttpExtensionNotificationListener extends AbstractListener
    implements ExtensionNotificationListener {

  protected static final Logger LOGGER =
      LogManager.getLogger(HttpExtensionNotificationListener.class);
  /**
   * The action identifier must equal this string exactly; every other extension action is dropped.
   */
  protected static final String REQUEST_START_ACTION = "REQUEST_START";

  /**
   * Created in the constructor under the application id and the outbound-invocation metric.
   */
  private final EventPipeline<ExtensionNotification> metricPipeline;

  public HttpExtensionNotificationListener(
      PipelineRegistry pipelineRegistry, LogWriter logWriter, String appId) {

    // create listener pipeline
    metricPipeline =
        pipelineRegistry.createPipeline(
            appId, Metrics.OUTBOUND_INVOCATION, new ExtensionNotificationTransformer());
  }

  @Override
  public void onNotification(ExtensionNotification extensionNotification) {
    // feed the pipeline with notifications
    metricPipeline.submit(new Event<>(extensionNotification));
  }

  private class ExtensionNotificationTransformer
      implements EventMapper<ExtensionNotification, InvocationContext> {

    @Override
    public Collection<Event<InvocationContext>> process(Event<ExtensionNotification> event) {

      ExtensionNotification notification = event.getValue();

      Component component = notification.getComponent();
      String componentId = AbstractListener.getComponentName(component);

      NodeType type = NodeType.getTypeFromProcessor(componentId);
      // The type is checked before the action, so notifications from components other than HTTP
      // are dropped even when their action is null.
      if (NodeType.HTTP != type) {
        return Collections.emptyList();
      }
      if (notification.getAction() == null) {
        return Collections.emptyList();
      }

      // Check if the action is the REQUEST_START
      if (!REQUEST_START_ACTION.equals(notification.getAction().getIdentifier())) {
        // Return empty list if the notification is not the start of a request
        return Collections.emptyList();
      }
      Action action = Action.PRE_INVOKE;
      InvocationContext context = new InvocationContext();
      context.setConnector(type.getProcessorName());
      context.setAction(action);
      // The id is the event id trimmed to 38 characters followed by the component location.
      context.setInvocationId(AbstractListener.getInvocationId(notification.getEvent(), component));

      if (component != null && component.getLocation() != null) {
        // The flow name is the root container of the component's location and stays unset when
        // there is no location.
        context.setFlowName(component.getLocation().getRootContainerName());
      }

      // Process event data
      if (notification.getData() != null && notification.getData().getValue() != null) {
        try {
          String uriString =
              invokeViaReflection(notification.getData().getValue(), "getUri", String.class);
          if (uriString != null) {
            URI uri = new URI(uriString);
            /*
            name, port, scheme are values on the URI in this format
            Syntax     scheme://name:port/path?query_string#fragment_id
            */
            context.setEndpoint(uri.getPath());
            context.setRemoteHost(uri.getHost());
            int port = uri.getPort();
            context.setRemotePort(port >= 0 ? Integer.toString(port) : null);
            context.setProtocol(uri.getScheme());
          }
        } catch (Exception e) {
          // A malformed URI or a reflection failure drops the notification instead of emitting a
          // partial context.
          LOGGER.debug("Exception while resolving URI", e);
          return Collections.emptyList();
        }
      }
      // The event is built without the notification timestamp, unlike the connector listener.
      return Collections.singleton(new Event<>(context));
    }
  }
}
