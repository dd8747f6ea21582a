// Stand-in for the Mule 3 runtime API: a message with its properties by scope.
package org.mule.api;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.mule.api.transport.PropertyScope;

/**
 * A class in this stub; in Mule 3 MuleMessage is an interface, implemented by DefaultMuleMessage.
 */
public class MuleMessage {

  private final Object payload;
  private final String uniqueId = UUID.randomUUID().toString();
  private final String messageRootId;
  private final String correlationId;
  private final Map<PropertyScope, Map<String, Object>> properties = new EnumMap<>(PropertyScope.class);

  public MuleMessage(Object payload) {
    this(payload, null, null);
  }

  /**
   * A message made while processing another one keeps that one's root id, and may carry a
   * correlation id.
   */
  public MuleMessage(Object payload, String messageRootId, String correlationId) {
    this.payload = payload;
    this.messageRootId = messageRootId == null ? uniqueId : messageRootId;
    this.correlationId = correlationId;
    for (PropertyScope scope : PropertyScope.values()) {
      // Plain hash maps make property names case-sensitive here, unlike Mule 3, which looks
      // message properties up ignoring case.
      properties.put(scope, new HashMap<>());
    }
  }

  public Object getPayload() {
    return payload;
  }

  public String getUniqueId() {
    return uniqueId;
  }

  public String getMessageRootId() {
    return messageRootId;
  }

  public String getCorrelationId() {
    return correlationId;
  }

  public void setProperty(String name, Object value, PropertyScope scope) {
    properties.get(scope).put(name, value);
  }

  @SuppressWarnings("unchecked")
  public <T> T getInboundProperty(String name) {
    return (T) properties.get(PropertyScope.INBOUND).get(name);
  }

  @SuppressWarnings("unchecked")
  public <T> T getOutboundProperty(String name) {
    return (T) properties.get(PropertyScope.OUTBOUND).get(name);
  }

  @SuppressWarnings("unchecked")
  public <T> T getOutboundProperty(String name, T defaultValue) {
    return (T) properties.get(PropertyScope.OUTBOUND).getOrDefault(name, defaultValue);
  }

  @SuppressWarnings("unchecked")
  public <T> T getInvocationProperty(String name) {
    return (T) properties.get(PropertyScope.INVOCATION).get(name);
  }

  public void setInvocationProperty(String name, Object value) {
    setProperty(name, value, PropertyScope.INVOCATION);
  }
}
