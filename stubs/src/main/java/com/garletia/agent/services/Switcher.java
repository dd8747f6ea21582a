// Stand-in for the monitoring agent framework: a component the agent can switch on and off.
package com.garletia.agent.services;

import com.garletia.agent.exception.AgentEnableOperationException;

public interface Switcher {

  void enable(boolean state) throws AgentEnableOperationException;

  boolean isEnabled();
}
