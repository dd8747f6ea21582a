// Stand-in for the monitoring agent framework: a component could not be switched on or off.
package com.garletia.agent.exception;

public class AgentEnableOperationException extends Exception {

  public AgentEnableOperationException(String message) {
    super(message);
  }
}
