// Stand-in for the Mule 4 runtime API: an event in a flow: its context, message, authentication and error.
package org.mule.runtime.api.event;

import java.util.Optional;

import org.mule.runtime.api.message.Error;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.security.Authentication;

/**
 * Mule's Event is a builder-made interface; this stub is a class set by its constructor.
 */
public class Event {

  private final EventContext context;
  private final Message message;
  private final Authentication authentication;
  private final Error error;

  public Event(EventContext context, Message message, Authentication authentication, Error error) {
    this.context = context;
    this.message = message;
    this.authentication = authentication;
    this.error = error;
  }

  public EventContext getContext() {
    return context;
  }

  public Message getMessage() {
    return message;
  }

  public Optional<Authentication> getAuthentication() {
    return Optional.ofNullable(authentication);
  }

  public Optional<Error> getError() {
    return Optional.ofNullable(error);
  }
}
