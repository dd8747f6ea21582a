// Stand-in for the monitoring agent framework: the scope a configurable field is set at.
package com.garletia.agent.configuration;

public enum ConfigurationLevel {
  GLOBAL
}
