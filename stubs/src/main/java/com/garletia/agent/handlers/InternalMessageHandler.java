// Stand-in for the monitoring agent framework: a handler the agent hands its internal messages to.
package com.garletia.agent.handlers;

public interface InternalMessageHandler<T> {

  /** True when the message was taken. */
  boolean handle(T message);
}
