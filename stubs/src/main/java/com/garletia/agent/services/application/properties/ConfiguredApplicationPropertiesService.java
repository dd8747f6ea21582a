// Stand-in for the monitoring agent framework: the agent's application properties service, holding the properties its configuration
// gives each application.
package com.garletia.agent.services.application.properties;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

@Singleton
public class ConfiguredApplicationPropertiesService implements AgentApplicationPropertiesService {

  private final Map<String, Properties> properties = new ConcurrentHashMap<>();

  public void setPropertiesForApplication(String applicationName, Properties applicationProperties) {
    properties.put(applicationName, applicationProperties);
  }

  @Override
  public Properties getPropertiesForApplication(String applicationName) {
    return properties.get(applicationName);
  }
}
