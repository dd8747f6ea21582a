// Stand-in for the monitoring agent framework: a service of the agent, with the internal message handlers it brings.
package com.garletia.agent.services;

import com.garletia.agent.handlers.InternalMessageHandler;

import java.util.List;

public interface MuleAgentService {

  List<InternalMessageHandler> getInternalHandlers();
}
