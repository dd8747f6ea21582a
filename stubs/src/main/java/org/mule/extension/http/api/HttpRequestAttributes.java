// Stand-in for the Mule 4 HTTP connector: the attributes of a request an HTTP listener received. Header names are lower case.
package org.mule.extension.http.api;

import org.mule.runtime.api.util.MultiMap;

public class HttpRequestAttributes {

  private final MultiMap<String, String> headers;
  private final String method;
  private final String scheme;
  private final String requestUri;
  private final String requestPath;
  private final String remoteAddress;

  public HttpRequestAttributes(MultiMap<String, String> headers, String method, String scheme, String requestUri,
                               String requestPath, String remoteAddress) {
    this.headers = headers;
    this.method = method;
    this.scheme = scheme;
    this.requestUri = requestUri;
    this.requestPath = requestPath;
    this.remoteAddress = remoteAddress;
  }

  public MultiMap<String, String> getHeaders() {
    return headers;
  }

  public String getMethod() {
    return method;
  }

  public String getScheme() {
    return scheme;
  }

  /** The path with its query, e.g. "/api/orders?expand=all". */
  public String getRequestUri() {
    return requestUri;
  }

  public String getRequestPath() {
    return requestPath;
  }

  /** The client's address, e.g. "/10.0.0.7:51000". */
  public String getRemoteAddress() {
    return remoteAddress;
  }
}
