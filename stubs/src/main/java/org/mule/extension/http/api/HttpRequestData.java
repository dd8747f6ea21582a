// Stand-in for the Mule 4 HTTP connector: the data of the notification an HTTP request sends as it starts.
package org.mule.extension.http.api;

public class HttpRequestData {

  private final String uri;

  public HttpRequestData(String uri) {
    this.uri = uri;
  }

  public String getUri() {
    return uri;
  }
}
