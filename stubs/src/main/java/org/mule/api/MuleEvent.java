// Stand-in for the Mule 3 runtime API: a message on its way through a flow.
package org.mule.api;

import java.net.URI;

import org.mule.api.construct.FlowConstruct;

public class MuleEvent {

  private final MuleMessage message;
  private final FlowConstruct flowConstruct;
  private final URI messageSourceURI;

  public MuleEvent(MuleMessage message, FlowConstruct flowConstruct, URI messageSourceURI) {
    this.message = message;
    this.flowConstruct = flowConstruct;
    this.messageSourceURI = messageSourceURI;
  }

  public MuleMessage getMessage() {
    return message;
  }

  public FlowConstruct getFlowConstruct() {
    return flowConstruct;
  }

  public URI getMessageSourceURI() {
    return messageSourceURI;
  }
}
