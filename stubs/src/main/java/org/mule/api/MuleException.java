// Stand-in for the Mule 3 runtime API: the checked exception of the runtime's operations.
package org.mule.api;

public class MuleException extends Exception {

  public MuleException(String message, Throwable cause) {
    super(message, cause);
  }
}
