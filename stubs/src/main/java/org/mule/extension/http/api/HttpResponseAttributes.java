// Stand-in for the Mule 4 HTTP connector: the attributes of the response an HTTP listener sends.
package org.mule.extension.http.api;

import org.mule.runtime.api.util.MultiMap;

public class HttpResponseAttributes {

  private final int statusCode;
  private final MultiMap<String, String> headers;

  public HttpResponseAttributes(int statusCode, MultiMap<String, String> headers) {
    this.statusCode = statusCode;
    this.headers = headers;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public MultiMap<String, String> getHeaders() {
    return headers;
  }
}
