// Stand-in for the monitoring agent framework: whether a configurable field may change at runtime.
package com.garletia.agent.configuration;

public enum Type {
  DYNAMIC
}
