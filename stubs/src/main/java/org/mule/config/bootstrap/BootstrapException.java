// Stand-in for the Mule 3 runtime API: the runtime could not start a component.
package org.mule.config.bootstrap;

import org.mule.api.MuleException;
import org.mule.config.i18n.Message;

public class BootstrapException extends MuleException {

  public BootstrapException(Message message, Throwable cause) {
    super(message.getMessage(), cause);
  }
}
