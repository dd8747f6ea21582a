// Stand-in for the Mule 4 runtime API: HTTP constants.
package org.mule.runtime.http.api;

public class HttpConstants {

  public enum HttpStatus {
    OK(200);

    private final int statusCode;

    HttpStatus(int statusCode) {
      this.statusCode = statusCode;
    }

    public int getStatusCode() {
      return statusCode;
    }
  }
}
