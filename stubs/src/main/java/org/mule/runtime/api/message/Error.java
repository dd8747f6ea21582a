// Stand-in for the Mule 4 runtime API: the error an event failed with.
package org.mule.runtime.api.message;

public class Error {

  private final ErrorType errorType;

  public Error(ErrorType errorType) {
    this.errorType = errorType;
  }

  public ErrorType getErrorType() {
    return errorType;
  }
}
