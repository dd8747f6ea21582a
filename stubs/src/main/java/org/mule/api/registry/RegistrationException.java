// Stand-in for the Mule 3 runtime API: an object could not be registered.
package org.mule.api.registry;

import org.mule.api.MuleException;

public class RegistrationException extends MuleException {

  public RegistrationException(String message) {
    super(message, null);
  }
}
