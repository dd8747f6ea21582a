// Stand-in for the monitoring agent framework: an on/off state with no action attached to it.
package com.garletia.agent.services;

import com.garletia.agent.exception.AgentEnableOperationException;

public class OnOffSwitch {

  private volatile boolean enabled;

  private OnOffSwitch(boolean enabled) {
    this.enabled = enabled;
  }

  public static OnOffSwitch newNullSwitch(boolean enabled) {
    return new OnOffSwitch(enabled);
  }

  public void switchTo(boolean state) throws AgentEnableOperationException {
    enabled = state;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
