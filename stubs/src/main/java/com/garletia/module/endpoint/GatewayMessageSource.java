// Stand-in for the API gateway runtime (Mule 3): the source of a flow that the gateway manages, identified by its URI.
package com.garletia.module.endpoint;

import java.net.URI;

import org.mule.api.MuleContext;
import org.mule.api.construct.FlowConstruct;

public class GatewayMessageSource {

  private final URI sourceURI;

  private GatewayMessageSource(URI sourceURI) {
    this.sourceURI = sourceURI;
  }

  /** The source of the flow that received a message through the URI; null without either. */
  public static GatewayMessageSource findSourceForFlowConstruct(FlowConstruct flow, URI uri, MuleContext context) {
    return flow == null || uri == null ? null : new GatewayMessageSource(uri);
  }

  public URI getSourceURI() {
    return sourceURI;
  }
}
