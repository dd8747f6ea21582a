// Stand-in for the Mule 3 runtime API: a processor that sends to a transport endpoint.
package org.mule.endpoint;

import org.mule.api.endpoint.EndpointURI;
import org.mule.api.processor.MessageProcessor;

public class DefaultOutboundEndpoint implements MessageProcessor {

  private final EndpointURI endpointURI;

  public DefaultOutboundEndpoint(EndpointURI endpointURI) {
    this.endpointURI = endpointURI;
  }

  public EndpointURI getEndpointURI() {
    return endpointURI;
  }
}
