// Stand-in for the Mule 3 runtime API: the scopes of a message's properties.
package org.mule.api.transport;

public enum PropertyScope {
  INVOCATION,
  INBOUND,
  OUTBOUND
}
