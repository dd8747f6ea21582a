// Stand-in for the Mule 3 runtime API: a component could not be initialised.
package org.mule.api.lifecycle;

import org.mule.api.MuleException;
import org.mule.config.i18n.Message;

public class InitialisationException extends MuleException {

  private final Object component;

  public InitialisationException(Message message, Throwable cause, Object component) {
    super(message.getMessage(), cause);
    this.component = component;
  }

  public Object getComponent() {
    return component;
  }
}
