// Stand-in for the monitoring agent framework: the properties the agent's configuration gives each application.
package com.garletia.agent.services.application.properties;

import java.util.Properties;

public interface AgentApplicationPropertiesService {

  /** Null when the agent's configuration has none for the application. */
  Properties getPropertiesForApplication(String applicationName);
}
