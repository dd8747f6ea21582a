// Stand-in for the Mule 4 runtime API: a message: its payload and its attributes (e.g. the HTTP request's).
package org.mule.runtime.api.message;

import org.mule.runtime.api.metadata.TypedValue;

public class Message {

  private final TypedValue<Object> payload;
  private final TypedValue<Object> attributes;

  public Message(TypedValue<Object> payload, TypedValue<Object> attributes) {
    this.payload = payload;
    this.attributes = attributes;
  }

  public TypedValue<Object> getPayload() {
    return payload;
  }

  public TypedValue<Object> getAttributes() {
    return attributes;
  }
}
