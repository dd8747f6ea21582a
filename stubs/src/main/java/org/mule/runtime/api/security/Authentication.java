// Stand-in for the Mule 4 runtime API: how an event's requester was authenticated.
package org.mule.runtime.api.security;

import java.util.Map;

public class Authentication {

  private final Map<String, Object> properties;

  public Authentication(Map<String, Object> properties) {
    this.properties = properties;
  }

  public Map<String, Object> getProperties() {
    return properties;
  }
}
